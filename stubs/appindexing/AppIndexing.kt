// Stand-in for Firebase App Indexing (not served here): the index and the user's actions keep what
// they are given, and every task succeeds at once.
package com.google.firebase.appindexing

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** A page of the app, by name and URL. */
class Indexable(val name: String?, val url: String?)

/** A user's action on a page. */
class Action(val type: String, val name: String, val url: String)

/** The on-device index of the app's pages. */
class FirebaseAppIndex private constructor() {
    val indexables = ArrayList<Indexable>()

    /**
     * Tasks.forResult gives a task that has already succeeded; the real update goes through Google
     * Play services, whose task can fail.
     */
    fun update(vararg indexables: Indexable): Task<Void> {
        this.indexables.addAll(indexables)
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseAppIndex()

        @JvmStatic
        fun getInstance(context: Context?): FirebaseAppIndex = instance
    }
}

/** The user's actions going on. */
class FirebaseUserActions private constructor() {
    val started = ArrayList<Action>()

    fun start(action: Action): Task<Void> {
        started.add(action)
        return Tasks.forResult(null)
    }

    fun end(action: Action): Task<Void> {
        started.remove(action)
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseUserActions()

        @JvmStatic
        fun getInstance(context: Context?): FirebaseUserActions = instance
    }
}
