/*
 * Describes one change of a landscape's context as flags that start false, with the weather's
 * change as a nested object that stays null when the weather did not change. A handler tests only
 * the flags it cares about, and all() builds the delta for a full redo.
 */
package yo.lib.mp.gl.landscape.context

/**
 * What changed in a [LandscapeContext], as its onChange event carries it (the event's data) and
 * as the parts get it in onUpdate: [all] means everything, the other flags name one thing each.
 */
class LandscapeContextDelta {
    @JvmField
    var all = false

    /** The landscape itself (its info or its view). */
    @JvmField
    var landscape = false

    /** The light: time of day, brightness. */
    @JvmField
    var light = false

    @JvmField
    var season = false

    /** The moment moved (a new time frame). */
    @JvmField
    var frameChanged = false

    /** The view's size changed. */
    @JvmField
    var sizeChanged = false

    /** What changed in the weather, or null when the weather did not change. */
    @JvmField
    var weather: WeatherDelta? = null

    /** A change of the weather: [all] means all of it. */
    class WeatherDelta(@JvmField val all: Boolean)

    companion object {
        /** A delta where everything changed. */
        @JvmStatic
        fun all() = LandscapeContextDelta().apply {
            // Every flag is set, not just all, so a part that checks only its own flag still
            // reacts.
            all = true
            landscape = true
            light = true
            season = true
            frameChanged = true
            sizeChanged = true
            weather = WeatherDelta(true)
        }
    }
}
