package app.settings

import app.R
import items.GroupItem
import items.SwitchItem
import localization.Localization
import settingsmodel.SettingsModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions

/**
 * The app's settings screen ([yo.activity.SettingsActivity]) over the options the model holds: the
 * sound, the screen's inspector and copyright, and following the device's location. A change is
 * stored at once and told to the model's options (which the window follows); following is switched
 * by the location manager, which asks for the permission first.
 */
class AppSettingsFragment : SettingsFragment(R.xml.settings) {
    override fun buildModel(): SettingsModel = Model()

    private inner class Model : SettingsModel(Localization.translate("Settings")) {
        private val sound = SwitchItem("sound", false)
        private val inspector = SwitchItem("inspector", false)
        private val copyrightBar = SwitchItem("copyright_bar", false)
        private val geoLocation = SwitchItem("geo_location", false)

        // Group titles are translated, and the items keep the order given.
        private fun group(id: String, title: String, vararg children: SwitchItem) =
            GroupItem(id, Localization.translate(title)).apply { items += children }

        // The write runs before save, so the saved options already hold the new value.
        private fun onChange(item: SwitchItem, write: (Boolean) -> Unit) = item.checked.add {
            write(it)
            YoModel.options.save()
        }

        override fun load() {
            items += group("sound_group", "Sound", sound)
            items += group("screen_group", "Screen", inspector, copyrightBar)
            items += group("location_group", "Location", geoLocation)
            // On gives full volume 1 and off gives 0. refresh shows any volume above 0, such as
            // 0.3, as on.
            onChange(sound) { SoundOptions.volume = if (it) 1f else 0f }
            onChange(inspector) { UiOptions.hud.inspector.isVisible = it }
            onChange(copyrightBar) { UiOptions.toShowCopyrightBar = it }
            geoLocation.checked.add {
                // The manager is called only when the switch differs from its state, so refresh
                // setting a matching value changes nothing. Its callback rebuilds the items only
                // while the fragment is resumed.
                val locationManager = YoModel.locationManager
                // Refused, the switch shows it off again.
                if (it != locationManager.isGeoLocationEnabled()) locationManager.setGeoLocationEnabled(it) { if (isResumed) rebuildItems() }
            }
        }

        override fun refresh() {
            sound.checked.value = SoundOptions.volume > 0f
            inspector.checked.value = UiOptions.hud.inspector.isVisible
            copyrightBar.checked.value = UiOptions.toShowCopyrightBar
            geoLocation.checked.value = YoModel.locationManager.isGeoLocationEnabled()
        }

        override fun dispose() {
        }
    }
}
