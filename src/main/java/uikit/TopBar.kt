package uikit

import rs.lib.mp.ui.UiControl

/** The bar of menu actions at the top of the HUD. */
class TopBar : UiControl()
