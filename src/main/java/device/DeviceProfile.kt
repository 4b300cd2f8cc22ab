/*
 * Reads the current configuration on every call, so the answers follow configuration changes.
 * uiMode also carries the night bits, so the type is masked before it is compared.
 */
package device

import android.content.res.Configuration
import base.App

/** What kind of device the app runs on, from the app's configuration. */
object DeviceProfile {
    private val configuration: Configuration
        get() = App.getInstance().resources.configuration

    /** A television: the HUD is laid out for the remote. */
    fun isTvLayout(): Boolean =
        configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

    /** A phone narrower than 360 dp. */
    fun isSmallScreen(): Boolean = configuration.smallestScreenWidthDp < 360
}
