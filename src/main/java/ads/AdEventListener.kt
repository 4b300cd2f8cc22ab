package ads

import android.text.TextUtils
import android.view.View
import java.util.Locale

/** How the ads and the HUD around them are placed. */
object AdEventListener {
    /** Whether the layout is mirrored (a right-to-left locale): the HUD's columns swap sides. */
    val isMirrored: Boolean
        get() = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
}
