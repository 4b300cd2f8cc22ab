/*
 * Holds the state and signals of the binding dialog: the UI writes the pick into selectedId, and
 * the view listens on the three signals. onRewardedVideoResult takes no branch on its argument: it
 * always dispatches selectedId's current value, which is null if nothing was picked, and then
 * closes the dialog.
 */
package yo.lib.mp.model.ui

import rs.core.event.Signal
import weather.WeatherValue
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeViewItem

/** The dialog asking how far the landscape of the geo location [locationId] reaches: [selectedId] is the binding picked. */
class GeoLandscapeBindingDialogViewModel(val locationId: String) {
    val selectedId = WeatherValue<String?>(null)

    /** The bindings offered: the landscape shows in the location's city, or in its whole region. */
    val choices = listOf("city", "region")

    /** Tells when the dialog is to show (true) or close (false). */
    val onShowChange = Signal<Boolean?>()

    /** Tells the landscape that the binding is asked for. */
    val onLandscapeChange = Signal<LandscapeViewItem>()

    /** Tells the binding picked, once its rewarded video finished. */
    val onBindingChange = Signal<String?>()

    /** The rewarded video after a pick finished, watched or not ([result]): the dialog answers with the pick and closes. */
    fun onRewardedVideoResult(result: Boolean) {
        // The binding is sent before the close, so listeners have it by the time the dialog is
        // told to go.
        onBindingChange.dispatch(selectedId.value)
        onShowChange.dispatch(false)
    }
}
