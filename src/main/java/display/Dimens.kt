package display

import base.App
import kotlin.math.roundToInt

/** Conversions of the display's units. */
object Dimens {
    /** [dp] density-independent pixels in pixels of this display. */
    fun dpToPx(dp: Float): Int = (dp * App.getInstance().resources.displayMetrics.density).roundToInt()
}
