package platform

import android.view.ViewConfiguration
import base.App

/** Metrics of the device's display that gestures use. */
object DisplayMetrics {
    /** How far a pointer may move, in pixels, before it counts as a drag. */
    fun getTouchSlop(): Int = ViewConfiguration.get(App.getInstance()).scaledTouchSlop
}
