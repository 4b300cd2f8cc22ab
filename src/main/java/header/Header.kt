package header

import rs.lib.mp.ui.UiControl

/** The band at the top of the HUD in portrait: the location's name and the time. */
open class Header : UiControl()
