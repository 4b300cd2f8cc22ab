package app.hud

import inspector.InspectorData
import widgets.TripButton

/** The inspector folder of the phone HUD, showing [data]. */
class InspectorFolder(screen: BaseHudScreen, val data: InspectorData, tripButton: TripButton) :
    InspectorFolderController(screen, tripButton)
