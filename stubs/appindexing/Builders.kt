// Stand-in for Firebase App Indexing's builders (not served here).
package com.google.firebase.appindexing.builders

import com.google.firebase.appindexing.Action
import com.google.firebase.appindexing.Indexable

object Indexables {
    class Builder {
        private var name: String? = null
        private var url: String? = null

        fun setName(name: String) = apply { this.name = name }

        fun setUrl(url: String) = apply { this.url = url }

        fun build() = Indexable(name, url)
    }

    @JvmStatic
    fun digitalDocumentBuilder() = Builder()
}

object Actions {
    @JvmStatic
    fun newView(name: String, url: String) = Action("ViewAction", name, url)
}
