/*
 * Holds which culture a landscape shows, picked once from the default locale's country code when
 * the controller is made, and signals each later change to listeners.
 */
package landscape.context

import java.util.Locale
import rs.core.event.Signal

/**
 * The culture a landscape dresses its village in: Russian where the device's country is Russia,
 * western elsewhere; [changedSignal] tells when it changes.
 */
class CultureController {
    enum class Culture { WEST, RUSSIA }

    val changedSignal = Signal<CultureController>()

    var culture = if (Locale.getDefault().country == "RU") Culture.RUSSIA else Culture.WEST
        set(value) {
            // Equal values return early, so no signal fires without a real change.
            if (field == value) return
            field = value
            changedSignal.dispatch(this)
        }
}
