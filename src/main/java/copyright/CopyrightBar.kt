package copyright

import app.hud.BaseHudScreen
import rs.lib.mp.ui.UiControl

/** The strip at the bottom of [screen] that credits the landscape's author. */
class CopyrightBar(val screen: BaseHudScreen) : UiControl()
