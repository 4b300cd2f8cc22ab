/*
 * Looks a drawable up by name through Resources.getIdentifier in the app's own package on every
 * call, with no cache.
 */
package yo.lib.mp.model.ui

import base.App

/** The app's images by name, as Android drawable resources. */
object AndroidImages {
    /** The id of the drawable named [name], or 0 when there is none. */
    fun get(name: String): Int {
        val context = App.getInstance()
        return context.resources.getIdentifier(name, "drawable", context.packageName)
    }
}
