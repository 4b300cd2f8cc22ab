/*
 * Reads the status bar height from the platform's own "status_bar_height" dimension resource,
 * looked up by name.
 */
package insets

import android.content.Context

/** Insets the system's bars take from a screen. */
object InsetsHelper {
    /** The height of the status bar, px, which content drawn under it must clear. */
    fun getTopInset(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when no such resource exists, so the inset is then 0 rather than
        // an exception.
        return if (id == 0) 0 else context.resources.getDimensionPixelSize(id)
    }
}
