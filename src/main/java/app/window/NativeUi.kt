package app.window

import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/** The Android screens and dialogs the window opens over itself. */
interface NativeUi {
    /** The actions a native screen asks the window for. */
    enum class Action { Primary, Secondary }

    /** Opens the landscape organizer at [landscapeId]; [then] gets its result. */
    fun openLandscapeOrganizer(landscapeId: String?, geoBinding: Map<*, *>?, then: (LandscapeOrganizerResult) -> Unit)

    /** Asks how far the landscape of a geo location reaches; [then] gets the binding picked. */
    fun showBindingDialog(model: GeoLandscapeBindingDialogViewModel, then: (String?) -> Unit)
}
