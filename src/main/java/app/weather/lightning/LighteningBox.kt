/*
 * Draws lightning sprites in a sky part in response to bolt events. setListening attaches or
 * detaches four listeners on the weather model's boltEventsDispatcher. The first create event
 * starts a single texture atlas load. Once that load has finished without error, each flash-start
 * event builds a LighteningSprite from an atlas region, adds it, and records it by bolt uin, and
 * each finish event removes it. updateBoltScale resizes every recorded sprite to this box's
 * height. loadTask, atlas, boltToLightening and boltOffset are shared between the listeners.
 */
package app.weather.lightning

import rs.core.event.SignalListener
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.ImageDisplayObject
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import sky.Sky
import sky.SkyPart
import names.NameHashes
import thunder.BoltEvent

/**
 * A box to manage lightning sprites and their animation
 */
class LighteningBox(sky: Sky) : SkyPart(sky) {
    /**
     * Null until the first loadTexture call; the listeners treat null as "not loaded" and return
     * early. Once set it is never cleared, so the atlas loads at most once.
     */
    private var loadTask: TextureAtlasLoadTask? = null
    /**
     * Assigned only when the load finishes without error; isAtlasLoaded reports whether that has
     * happened.
     */
    private lateinit var atlas: TextureAtlas
    /**
     * Taken from the most recent started bolt and added to the scale of every sprite in
     * updateBoltScale.
     */
    private var boltOffset = 0f
    /**
     * Sprites currently shown, keyed by bolt uin, and removed by BoltFinishListener.
     */
    private val boltToLightening = HashMap<String, DisplayObject>()

    /**
     * Rotating sprite index used when a bolt has no fixed spriteIndex; it cycles through 0 to 6.
     */
    private var boltIndex = 0

    override fun setListening(value: Boolean) {
        val weatherModel = getSkyModel().weatherModel
        val boltEventsDispatcher = weatherModel.boltEventsDispatcher

        if (value) {
            boltEventsDispatcher.onBoltCreate.add(loadListener)
            boltEventsDispatcher.onBoltFlashStart.add(boltStartListener)
            boltEventsDispatcher.onBoltFinish.add(boltFinishListener)
            boltEventsDispatcher.onBoltTick.add(tickListener)

            // On subscribe, detaches any recorded sprites still attached to this box. The map
            // entries themselves are kept.
            for (key in boltToLightening.keys) {
                val lightening = checkNotNull(boltToLightening[key]) as LighteningSprite
                if (lightening.parent != null) removeChild(lightening)
            }
        } else {
            boltEventsDispatcher.onBoltCreate.remove(loadListener)
            boltEventsDispatcher.onBoltFlashStart.remove(boltStartListener)
            boltEventsDispatcher.onBoltFinish.remove(boltFinishListener)
            boltEventsDispatcher.onBoltTick.remove(tickListener)
        }
    }


    private val loadListener = LoadTextureListener()

    private inner class LoadTextureListener : SignalListener<BoltEvent> {
        override fun onEvent(value: BoltEvent) {
            // Only the first create event starts the load; later ones find loadTask set.
            if (loadTask == null) {
                loadTexture()
            }
        }
    }


    private val boltStartListener = BoltStartListener()

    private inner class BoltStartListener : SignalListener<BoltEvent> {
        override fun onEvent(value: BoltEvent) {
            // Skips flashes while the atlas is still loading or after the load failed, so atlas is
            // initialized whenever the code below runs.
            if (loadTask == null || loadTask!!.isRunning || loadTask!!.error != null) return

            val bolt = value.bolt
            var i = bolt.spriteIndex
            // A spriteIndex of -1 means no fixed sprite, so the rotating index is used instead.
            if (i == -1) {
                i = boltIndex
            }
            // The region name is built from i + 1, so index 0 looks up the name formatted from 1.
            val region = atlas.findRegion("lightening_" + NameHashes.format(i + 1))
            val image = ImageDisplayObject(region)
            // The rotation advances even when the bolt had a fixed index; 6 + 1 wraps back to 0.
            boltIndex++
            if (boltIndex == 7) boltIndex = 0
            val lightening: DisplayObject = LighteningSprite(image)
            if (boltToLightening[bolt.toString()] != null) severe("LighteningBox.onBoltFlashStart(), boltToLightening map item is already reserved")
            boltToLightening[bolt.uin] = lightening
            addChild(lightening)
            // Centres the image on a point spread across the box width. For width 800 and bolt.x
            // 0.5, that point is 800 * 1.5 / 2 = 600, and the image's half width is subtracted.
            lightening.x = width * (bolt.x + 1) / 2 - image.width / 2
            boltOffset = bolt.scaleOffset
            invalidateLayout()
        }
    }

    private val boltFinishListener = BoltFinishListener()

    private inner class BoltFinishListener : SignalListener<BoltEvent> {
        override fun onEvent(value: BoltEvent) {
            // Before any load has started, no sprite can exist to remove.
            if (loadTask == null) return
            val bolt = value.bolt
            val lightening = boltToLightening[bolt.uin] as LighteningSprite?
            if (lightening != null) {
                // An unknown uin is ignored; a known one is taken out of both the display tree and
                // the map.
                if (lightening.parent != null) removeChild(lightening) else severe("LighteningBox.onBoltFinish(), lightening parent not found, uin=" + bolt.uin)
                boltToLightening.remove(bolt.uin)
            }
        }
    }

    private val tickListener = TickListener()

    private inner class TickListener : SignalListener<BoltEvent> {
        override fun onEvent(value: BoltEvent) {
            if (loadTask == null) return
        }
    }

    private val loadFinishListener = LoadFinishListener()

    private inner class LoadFinishListener : Task2.OnFinishListener {
        override fun onFinish(event: TaskEvent) {
            // This listener is attached only in loadTexture after loadTask is assigned, so the
            // check holds.
            val task: TextureAtlasLoadTask = checkNotNull(loadTask)
            if (task.error == null) {
                atlas = task.requireAtlas()
            } else {
                // After an error atlas stays uninitialized, and BoltStartListener keeps skipping
                // because task.error is set.
                severe("LighteningBox texture load error...\n" + task.error)
            }
        }
    }

    /**
     * Creates a lightening sprite for the given atlas index
     */
    fun createLightening(i: Int): LighteningSprite {
        // Needs the atlas to be loaded first (see isAtlasLoaded); reading the uninitialized
        // lateinit field throws UninitializedPropertyAccessException.
        val region = atlas.findRegion("lightening_" + NameHashes.format(i))
        val image = ImageDisplayObject(region)
        val lightening = LighteningSprite(image)
        return lightening
    }

    fun isAtlasLoaded(): Boolean {
        return this::atlas.isInitialized
    }


    /**
     * Returns the existing task on later calls. The first call needs container.stage to be
     * non-null, or checkNotNull throws IllegalStateException.
     */
    fun loadTexture(): TextureAtlasLoadTask {
        if (loadTask != null) return loadTask!!
        val renderer = checkNotNull(container.stage).renderer
        loadTask = TextureAtlasLoadTask(renderer, "landscape/sky/lightening", 2)
        loadTask!!.onFinishCallback = loadFinishListener
        loadTask!!.start()
        return loadTask!!
    }

    override fun updateBoltScale() {
        for (name in boltToLightening.keys) {
            val lightening = checkNotNull(boltToLightening[name]) as LighteningSprite
            val bodyHeight = lightening.body.height
            // Scales the body to 5% taller than the box. With height 200 and body height 100,
            // scale is 210 / 100 = 2.1 before boltOffset is added, and y becomes -10.
            val scale = (height + 0.05f * height) / bodyHeight
            lightening.setScaleX(scale + boltOffset)
            lightening.setScaleY(scale + boltOffset)
            lightening.y = -bodyHeight * 0.1f
        }
    }

    companion object
}
