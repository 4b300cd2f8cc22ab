/*
 * Stores the application object when it is created so any class can reach it through getInstance.
 * Calling getInstance before onCreate throws, because the lateinit field is still unset.
 */
package base

import android.app.Application
import android.content.Context

/** The application: holds the context the app's own classes reach without a view. */
open class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    fun getContext(): Context = this

    companion object {
        private lateinit var instance: App

        @JvmStatic
        fun getInstance(): App = instance
    }
}
