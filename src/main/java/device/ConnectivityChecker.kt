package device

import android.view.ViewConfiguration
import base.App

/** The device's screen and touch metrics, in pixels and ms, as the landscape's gestures measure them. */
object ConnectivityChecker {
    /** The width a time scroll moves across for its whole span: the screen's width. */
    fun scrollWidth(): Float = App.getInstance().resources.displayMetrics.widthPixels.toFloat()

    /** How far a touch moves before it counts as a drag. */
    fun touchSlop(): Int = ViewConfiguration.get(App.getInstance()).scaledTouchSlop

    /** The most time between the taps of a double tap. */
    fun doubleTapTimeout(): Long = ViewConfiguration.getDoubleTapTimeout().toLong()

    /** The screen's density, in dots per inch ([Screen.getDpi]). */
    fun getDpi(): Int = Screen.getDpi()
}
