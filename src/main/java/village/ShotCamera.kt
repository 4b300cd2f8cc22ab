/*
 * ShotModel gives out the landscape's view scale and context, and a new ShotCamera on each
 * camera() call, so pivot and zoom are not kept between calls. A ShotCamera must be refreshed
 * before commit, or commit applies scale 1 at origin (0, 0). LandscapeEnvironment only stores four
 * settings.
 */
package village

import geom.Vec2
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * What a shot poses the village landscape with: its [camera], the view's [scale] and the light
 * that colours its objects ([lightModel]).
 */
class ShotModel(private val landscape: VillageLandscape) {
    fun camera(): ShotCamera = ShotCamera(landscape)

    fun scale(): Float = landscape.view.scale

    fun lightModel(): LandscapeContext = landscape.context
}

/**
 * Frames the landscape for a shot: it is zoomed by [zoom] percent (60 makes it 1.6 times as large)
 * about [pivot], a point of the view in pixels, which stays where it is. [refresh] works out the
 * frame, [commit] puts the landscape in it.
 */
class ShotCamera(private val landscape: VillageLandscape) {
    var pivot = Vec2(0f, 0f)
    var zoom = 0f
    private var frameScale = 1f
    private val frameOrigin = Vec2(0f, 0f)

    fun width(): Float = landscape.view.width

    fun height(): Float = landscape.view.height

    fun refresh() {
        // Zoom 0 gives a scale of 1, and -100 gives 0.
        frameScale = 1f + zoom / 100f
        // The origin keeps the pivot fixed, since pivot × scale + origin = pivot. Zoom 60 at (100,
        // 50) gives scale 1.6 and origin (-60, -30), and 100 × 1.6 - 60 = 100.
        frameOrigin.data[0] = pivot.data[0] * (1f - frameScale)
        frameOrigin.data[1] = pivot.data[1] * (1f - frameScale)
    }

    fun commit() {
        // Uses the values from the last refresh, not the current pivot and zoom.
        landscape.scale = frameScale
        landscape.setPosition(frameOrigin.data[0], frameOrigin.data[1])
    }
}

/** The village landscape's shot model ([ShotModel]). */
fun VillageLandscape.model(): ShotModel = ShotModel(this)

/** The falling leaves and snow of the village ([VillageArena.environment]). */
fun VillageLandscape.environment(): LandscapeEnvironment = arena.environment

/**
 * The leaves and flakes that fly about the village, as the weather draws them: its [controls]'
 * settings tell whether autumn leaves fly, how dense they are, how far and how widely spread.
 */
class LandscapeEnvironment {
    /**
     * Each environment has one Controls holding one Settings, so all readers share them.
     */
    private val controls = Controls()

    fun controls(): Controls = controls

    class Controls {
        private val settings = Settings()

        fun settings(): Settings = settings
    }

    class Settings {
        private var autumn = false
        private var density = 0f
        private var distance = 0f
        private var spread = 0f

        fun isAutumn() = autumn

        fun setAutumn(value: Boolean) {
            autumn = value
        }

        fun getDensity() = density

        fun setDensity(value: Float) {
            density = value
        }

        fun getDistance() = distance

        fun setDistance(value: Float) {
            distance = value
        }

        fun getSpread() = spread

        fun setSpread(value: Float) {
            spread = value
        }
    }
}
