/*
 * Returns the App singleton, typed as a plain Context.
 */
package nav

import android.content.Context
import base.App

/** The application context, as location code reaches it. */
object AppContextHolder {
    fun getContext(): Context = App.getInstance()
}
