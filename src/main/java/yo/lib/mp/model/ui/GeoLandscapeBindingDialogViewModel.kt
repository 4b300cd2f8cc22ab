package yo.lib.mp.model.ui

import weather.WeatherValue

/** The dialog asking how far the landscape of the geo location [locationId] reaches: [selectedId] is the binding picked. */
class GeoLandscapeBindingDialogViewModel(val locationId: String) {
    val selectedId = WeatherValue<String?>(null)
}
