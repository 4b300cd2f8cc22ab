/*
 * Gives Java a static get that passes the key unchanged to Localization.translate.
 */
package i18n

import localization.Localization

/** The app's texts in the device's language, as Java screens reach them (see [Localization]). */
object Localizer {
    @JvmStatic
    fun get(key: String): String = Localization.translate(key)
}
