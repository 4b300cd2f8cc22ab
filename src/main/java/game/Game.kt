package game

import rs.lib.mp.pixi.DisplayObjectContainer

/** A game played over the landscape, shown on the HUD screen while it runs. */
open class Game : DisplayObjectContainer()
