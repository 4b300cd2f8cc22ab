/*
 * Builds its clouds once in init, with speeds taken from the wind at that moment. Every frame it
 * moves each cloud by speed times elapsed seconds and wraps it across the width. width and height
 * are read live from the landscape view, so placement and wrapping follow resizes.
 */
package app.clouds

import rs.core.thread.ThreadController
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.ImageDisplayObject
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureRegion
import util.RandomUtil

/**
 * The cumulus cloud layer of a [box]: [COUNT] [clouds] of [texture] over the upper half of the
 * view ([width] x [height] pixels; the layer's origin is at its bottom left), spread across it and
 * drifting with the wind, [SPEED_PER_WIND] pixels a second for each m/s, give or take 30%; a cloud
 * that drifts off one side comes back on the other. The [spawner] turns clouds into animals.
 */
class AdEventListener(private val box: WakeTimer, texture: Texture) : DisplayObjectContainer() {
    val clouds = ArrayList<DisplayContainer>()
    val spawner = CloudSpawner(this)

    val threadController: ThreadController
        get() = box.landscape.threadController
    val width: Float
        get() = box.landscape.view.width
    val height: Float
        get() = box.landscape.view.height

    init {
        val wind = box.context.weather.wind
        for (i in 0 until COUNT) {
            val cloud = DisplayContainer(ImageDisplayObject(TextureRegion(texture)))
            // Cloud i starts at a random x inside the i-th quarter of the width: with width 800
            // and i = 2 it lands between 400 and 600.
            cloud.x = width * (i + RandomUtil.nextF()) / COUNT
            cloud.y = -height * (0.5f + 0.4f * RandomUtil.nextF())
            // Wind 4 gives 20 pixels a second times 0.7 to 1.3, so 14 to 26; a negative wind gives
            // leftward speeds.
            cloud.speed = wind * SPEED_PER_WIND * (0.7f + 0.6f * RandomUtil.nextF())
            clouds.add(cloud)
            addChild(cloud)
        }
    }

    fun isPlay() = box.isPlaying()

    override fun frameUpdate(dt: Long) {
        for (cloud in clouds) {
            cloud.x += cloud.speed * dt / 1000f
            // A right-drifting cloud comes back a whole image width left of the view, a
            // left-drifting one at the right edge; a cloud with speed 0 never wraps.
            if (cloud.speed > 0 && cloud.x > width) cloud.x = -cloud.image.width
            if (cloud.speed < 0 && cloud.x < -cloud.image.width) cloud.x = width
        }
        super.frameUpdate(dt)
    }

    companion object {
        const val COUNT = 4
        const val SPEED_PER_WIND = 5f
    }
}
