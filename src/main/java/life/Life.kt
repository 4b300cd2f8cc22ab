package life

import app.gesture.scroll.ActorView
import rs.lib.mp.pixi.TextureAtlas

/** The life on a landscape's water: the view its vessels sail in and the atlas of their images. */
class Life(val view: ActorView, val atlas: TextureAtlas)
