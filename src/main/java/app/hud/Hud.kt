package app.hud

import rs.lib.mp.pixi.DisplayObjectContainer

/** The HUD's own layer on the [screen]: the controls over the landscape, moved and faded as one. */
class Hud(val screen: BaseHudScreen) : DisplayObjectContainer()
