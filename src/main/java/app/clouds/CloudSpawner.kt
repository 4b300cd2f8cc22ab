/*
 * Chooses clouds and attaches a CloudAnimation to them, taking frames from an atlas that must be
 * assigned before any spawn. spawnNext picks one suitable cloud at random. scheduleSpawns staggers
 * spawns across every idle cloud through the host's thread controller. spawnCloud builds the clip,
 * sizes it to the cloud image and records it on the cloud. Every path skips a cloud whose
 * animation field is already set, so spawnCloud never stacks two clips on one cloud.
 */
package app.clouds

import collection.MathUtils
import collection.SpawnSlots
import util.RandomUtil
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.TextureAtlas
import kotlin.math.abs

class CloudSpawner(private val host: AdEventListener) {

    lateinit var atlas: TextureAtlas

    fun spawnNext() {
        // Falls back to the first cloud when no candidate fits, but only if that cloud has no
        // clip; with an empty list nothing happens.
        val target = pickCandidate() ?: (host.clouds.getOrNull(0) ?: return).also {
            if (it.animation != null) return
        }

        spawnCloud(target, -1)
    }

    private fun pickCandidate(): DisplayContainer? {
        val screenHeight = host.height
        val screenWidth = host.width

        val candidates = mutableListOf<DisplayContainer>()

        for (cloud in host.clouds) {
            val speed = cloud.speed
            val clip = cloud.image
            val x = cloud.x
            val y = cloud.y
            val w = clip.width
            val h = clip.height
            val endX = x + w

            // Slow clouds (|speed| under 15) must lie on screen; faster ones must sit in the half
            // they move away from. For example, with width 1000, clip width 200 and speed 20, x =
            // 100 ends at 300, which is below 500, so the cloud qualifies.
            val insideScreen = if (abs(speed) < 15) {
                if (speed >= 0) x > 0 && endX < screenWidth
                else x > w && endX < screenWidth + w
            } else {
                if (speed >= 0) x > -w && endX < screenWidth / 2
                else x > screenWidth / 2 && endX < screenWidth + w
            }

            // Accepts clouds up to one screen height plus a quarter of the clip height above the
            // top.
            val aboveScreen = y >= -screenHeight - h / 4

            if (insideScreen && aboveScreen && cloud.animation == null) {
                candidates.add(cloud)
            }
        }

        return if (candidates.size != 0) {
            // Scales the random fraction by the list size and truncates it to get an index.
            val i = (candidates.size * RandomUtil.next()).toInt()
            candidates[i]
        } else {
            null
        }
    }

    fun reset() {
    }

    fun scheduleSpawns() {
        val clouds = host.clouds
        var count = clouds.size

        val pending = SpawnSlots(animalNames.size, 3)

        for (i in clouds.indices) {
            val cloud = clouds[i]
            if (cloud.animation != null) {
                count++
            } else {
                if (i == count) return
                // Staggers the starts by 400 ms per position, so the cloud at index 3 waits 1200
                // ms.
                val delay = 400L * i
                val index = pending.next()
                scheduleSpawn(cloud, delay, index)
            }
        }
    }

    private fun scheduleSpawn(cloud: DisplayContainer, delay: Long, index: Int) {
        host.threadController.schedule({
            spawnCloud(cloud, index)
        }, delay)
    }

    fun spawnCloud(cloud: DisplayContainer, index: Int) {
        // Checked again here because a delayed spawn may run after the cloud has already received
        // a clip.
        if (cloud.animation != null) return

        // An index of -1 means a random frame drawn from the full range of animalNames.
        val chosenIndex = if (index == -1) MathUtils.randomInt(0, animalNames.size - 1) else index
        val regions = atlas.createRegions("amelie")
        val clipSet = MovieClip(regions).apply {
            visible = false
        }

        clipSet.setFrame(chosenIndex)

        val anim = CloudAnimation(cloud, clipSet)

        cloud.addChild(anim)

        val targetW = cloud.image.width
        val targetH = cloud.image.height
        val region = anim.clipSet.frames[chosenIndex]

        // Fits the animation to the cloud image size using the width and height of the chosen
        // frame.
        anim.scaleX = targetW / region.frame.width
        anim.scaleY = targetH / region.frame.height

        // Mirrors the clip horizontally when the random draw is below 0.5.
        if (RandomUtil.next() < 0.5) anim.flipX = true
        cloud.animation = anim
    }

    companion object {
        private val animalNames = arrayOf(
            "cat_00",
            "dog_small",
            "sheep_00",
            "teddy_drunk",
            "zyxel",
        )
    }
}
