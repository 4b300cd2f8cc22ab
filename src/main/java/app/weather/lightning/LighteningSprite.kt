/*
 * Container holding a single image as its body; LighteningBox scales it from the body's height.
 */
package app.weather.lightning

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.ImageDisplayObject

/**
 * One lightening sprite instance
 */
class LighteningSprite(val body: ImageDisplayObject) : DisplayObjectContainer() {
    init {
        addChild(body)
    }
}
