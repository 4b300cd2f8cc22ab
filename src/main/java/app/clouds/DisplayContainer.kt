/*
 * The image is added as the container's child, so placing the container places the image; the
 * cloud layer's frame update moves it by speed.
 */
package app.clouds

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.ImageDisplayObject

/**
 * One cumulus cloud: its [image], drifting [speed] pixels a second (positive to the right);
 * [animation] is the animal it shows for a while, if any.
 */
class DisplayContainer(val image: ImageDisplayObject) : DisplayObjectContainer() {
    var speed = 0f
    var animation: CloudAnimation? = null

    init {
        addChild(image)
    }
}
