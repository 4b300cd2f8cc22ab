package locale

import android.text.TextUtils
import android.view.View
import java.util.Locale

/** The device's language settings. */
object LocaleInfo {
    /** Whether the language is written right to left. */
    val isRtl: Boolean
        get() = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
}
