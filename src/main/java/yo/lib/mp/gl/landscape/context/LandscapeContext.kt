/*
 * Gathers a landscape's shared state and derives its light and colours from the moment. update
 * reads the moment's local time, recomputes light and season, compares a weather snapshot and
 * dispatches one delta when anything changed; onChange fires first, and lightChanged follows when
 * the light changed. applyColor turns brightness, tint and distance into a colour transform for an
 * object. The sound manager and the landscape must be set before soundContext or getLandscape is
 * read.
 */
package yo.lib.mp.gl.landscape.context

import rs.core.task.Task
import app.gesture.scroll.Landscape
import app.geolocation.LocationCache
import app.geolocation.LocationInfo2
import context.Settings
import core.GlobalFlags
import context.Ticker
import geo.GeoPosition
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sqrt
import landscape.context.CultureController
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.Signal
import rs.lib.mp.pixi.Renderer
import season.SeasonModel
import sound.SoundManager
import text.TextStyle
import time.SoundTimer
import weather.WeatherModel
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.Options

/** The landscape context, as the parts name it when they colour their objects with it. */
typealias ColorApplier = LandscapeContext

/**
 * What a landscape's parts and actors read: the renderer and the sound manager, the moment and the
 * light and season it gives, the weather, the culture. [onChange] tells what changed: a
 * [DeltaEvent] whose delta (and data) is a [LandscapeContextDelta]; [lightChanged] follows it when
 * the light changed. It is what the landscape's ambient sounds read (a [SoundContext.Source]).
 */
class LandscapeContext(val renderer: Renderer) : SoundContext.Source {
    /** Plays the landscape's sounds; set by whoever opens the landscape. */
    lateinit var soundManager: SoundManager

    private var landscape: Landscape? = null

    /** Whether the landscape is live: its holder is started and frames update it. */
    var isActive = false
        set(value) {
            field = value
            // Only a sound context that already exists is updated. Lazy creation applies isActive
            // itself, so setting this early never needs the sound manager.
            if (actorSounds.isInitialized()) actorSounds.value.setEnabled(value)
        }

    /**
     * Created on the first read of soundContext; reading it before soundManager is set throws
     * UninitializedPropertyAccessException.
     */
    private val actorSounds = lazy { SoundContext(soundManager, this).apply { setEnabled(isActive) } }

    /** The sound context of the loops the landscape's actors play (an engine's): heard while [isActive]. */
    val soundContext: SoundContext
        get() = actorSounds.value

    /** Whether a fire burns in the landscape; set by whoever lights it. */
    override var isFireOn = false

    /** What the landscape is showing the actors do: 4 while they run, 0 normally. */
    var mode = 0

    val onChange = Signal<DeltaEvent>()
    val lightChanged = Signal<Event>()

    val model = Model()
    val light = Light()
    val culture = CultureController()

    val lighting: Light
        get() = light
    val lightState: Light
        get() = light
    val weather: WeatherModel
        get() = model.weather

    private val appearance = Appearance()

    override val sunElevation: Float
        get() = light.sunElevation
    /**
     * The wind's size with its sign dropped; for example, -3 gives 3.
     */
    override val windSpeed: Float
        get() = abs(weather.wind)
    override val isThunderstorm: Boolean
        get() = weather.thunderstorm
    override val rainIntensity: Float
        get() = weather.rain

    init {
        // Light and season take the moment's values at construction, so they are valid before the
        // first update; nothing is dispatched here.
        val time = model.moment.localTimeMs()
        light.update(time)
        model.seasonModel.update(time)
    }

    /** The landscape of the context; set when the landscape is inited with it. */
    fun getLandscape(): Landscape = checkNotNull(landscape)

    /**
     * Until this is called, getLandscape, and through it settings, throws IllegalStateException
     * from checkNotNull.
     */
    fun setLandscape(landscape: Landscape) {
        this.landscape = landscape
    }

    /** The renderer's frame ticker. */
    val ticker: Ticker
        get() = renderer.ticker

    /** The settings the context runs the landscape with. */
    val settings: Settings
        get() = Settings(getLandscape().info.id)

    /**
     * These JVM names are required because the weather and windSpeed properties already have JVM
     * getters named getWeather and getWindSpeed; without them the declarations would clash.
     */
    @JvmName("requireWeather")
    fun getWeather(): WeatherModel = weather

    /** The wind, m/s, positive when it blows to the right. */
    @JvmName("getWindVelocity")
    fun getWindSpeed(): Float = weather.wind

    fun getAppearance(): Appearance = appearance

    /** Where the landscape's village is in the world, as its [culture] tells. */
    fun getGeo(): GeoPosition = GeoPosition(culture)

    /** The season the landscape shows. */
    val seasonModel: SeasonModel
        get() = model.seasonModel

    /** How the landscape looks: in the season whose id [getSeason] gives ("winter" for one). */
    inner class Appearance {
        /**
         * Reads the season model on every call, so it follows season updates.
         */
        fun getSeason(): String = model.seasonModel.seasonId
    }

    /** The moment the landscape shows, the season it falls in and the weather. */
    class Model {
        var moment = SoundTimer()
        val seasonModel = SeasonModel()

        /** The weather shown: the window's, when the landscape's holder gives it. */
        var weather = WeatherModel()

        /** The app's options, as the landscape reads them. */
        fun getOptions(): Options = YoModel.options

        /** The place shown: the server's record of the selected location; fails when it is not cached. */
        fun getLocation(): LocationInfo2 = YoModel.locationManager.let {
            LocationCache.find(it.resolveLocationId(it.getLocationId())).requireCity()
        }

        val season: SeasonModel
            get() = seasonModel
    }

    /**
     * Daylight from the local hour h of the moment: a sun-height proxy s = -cos(2πh/24) runs from
     * -1 at midnight to +1 at noon, crossing 0 at 6:00 and 18:00; [brightness] goes from night
     * ([NIGHT]) to day (1) as s goes from -0.2 to 0.3 (dawn about 5:15-7:10, dusk about
     * 16:50-18:45), eased with smoothstep and kept in steps of 0.01. It is dark below 0.5, and
     * lamps are on in the dark. The sun's elevation is taken as 90° times s.
     */
    class Light {
        var brightness = 1f
            private set

        /** Degrees above the horizon. */
        var sunElevation = Float.NaN
            private set

        fun isDark() = brightness < 0.5f

        /** The light's [brightness]. */
        val value: Float
            get() = brightness

        fun isOn() = isDark()

        /** Takes the light of [localTimeMs]; true when it changed. */
        fun update(localTimeMs: Long): Boolean {
            // floorMod keeps negative times within one day. The hour is fractional; for example,
            // 90 minutes past midnight gives 1.5.
            val hour = Math.floorMod(localTimeMs, DAY_MS) / HOUR_MS
            val s = -cos(2 * PI * hour / 24).toFloat()
            sunElevation = 90 * s
            // At 6:00, s is 0, t is 0.4 and day is 0.352, so brightness is 0.2 + 0.8 × 0.352 =
            // 0.4816, kept as 0.48 and still dark. At noon s is 1 and brightness is 1; at midnight
            // brightness is 0.2.
            val t = ((s + 0.2f) / 0.5f).coerceIn(0f, 1f)
            val day = t * t * (3 - 2 * t)
            val value = ((NIGHT + (1 - NIGHT) * day) * 100).roundToInt() / 100f
            // Because of the rounding, small time steps usually report no change. sunElevation is
            // updated either way.
            if (value == brightness) return false
            brightness = value
            return true
        }

        companion object {
            const val NIGHT = 0.2f
            private const val HOUR_MS = 3_600_000.0
            private const val DAY_MS = 86_400_000L
        }

        /** The [brightness] set by hand, as a shot sets it; it holds while screenshot mode stops [update]. */
        val level = Level()

        inner class Level {
            fun setValue(value: Double) {
                // Sets brightness without dispatching anything and leaves sunElevation unchanged;
                // the next update that runs replaces the value.
                brightness = value.toFloat()
            }
        }
    }

    /**
     * Null until the first update, so any list the weather gives first counts as a change.
     */
    private var weatherState: List<Any>? = null

    /** Takes the light and season of the moment now and the weather, and tells what changed. */
    fun update() {
        // A screenshot keeps the light it was posed in.
        if (GlobalFlags.isScreenshotMode) return
        val time = model.moment.localTimeMs()
        val delta = LandscapeContextDelta()
        delta.light = light.update(time)
        delta.season = model.seasonModel.update(time)
        val weatherState = weather.state()
        // Snapshots compare by equals, so a rebuilt but equal list reports no change.
        if (weatherState != this.weatherState) {
            this.weatherState = weatherState
            delta.weather = LandscapeContextDelta.WeatherDelta(true)
        }
        if (delta.light || delta.season || delta.weather != null) dispatch(delta)
    }

    fun dispatch(delta: LandscapeContextDelta) {
        onChange.dispatch(DeltaEvent("change", delta))
        // lightChanged fires after onChange, for whole changes as well as light changes.
        if (delta.all || delta.light) lightChanged.dispatch(Event("lightChanged"))
    }

    /**
     * Sets the colours of [ct] (an 8-float colour transform; alpha is kept) for an object
     * [distance] away, in landscape units, in the current light. The object is darkened by the
     * brightness: fully for [style] "ground" or none, by its square root for "snow" (which stays
     * lighter), not at all for "light" (it shines itself). Then air haze, the fraction
     * distance / (distance + [HAZE_DISTANCE]), replaces that much of it with the sky's grey-blue
     * at the brightness of the day.
     */
    fun applyColor(ct: FloatArray, distance: Float, style: String?) {
        // Trace: with brightness 0.5, no style, distance 10000 and a white tint, haze is 0.5. Each
        // multiplier is 0.5 × 0.5 × 1 = 0.25, and the red offset is 0.75 × 0.5 × 0.5 = 0.1875. At
        // distance 0 there is no haze.
        val b = light.brightness
        val own = when (style) {
            "light" -> 1f
            "snow" -> sqrt(b)
            else -> b
        }
        val haze = distance / (distance + HAZE_DISTANCE)
        for (i in 0 until 3) {
            // Indexes 0 to 2 take the red, green and blue multipliers, with the tint's channel
            // shifted out by 16, 8 and 0 bits. Indexes 4 to 6 take the haze offsets, and 3 and 7
            // are never written.
            ct[i] = own * (1 - haze) * ((tint.color shr (16 - 8 * i)) and 0xFF) / 255f
            ct[i + 4] = HAZE_COLOR[i] * b * haze
        }
    }

    /**
     * These aliases, like updateColorTransform, all forward to applyColor with the same arguments.
     */
    fun apply(ct: FloatArray, distance: Float, style: String?) = applyColor(ct, distance, style)

    fun applyTint(ct: FloatArray, distance: Float, style: String?) = applyColor(ct, distance, style)

    fun applyLight(ct: FloatArray, distance: Float, style: String?) = applyColor(ct, distance, style)

    fun computeColorTransform(ct: FloatArray, distance: Float, style: String? = null) = applyColor(ct, distance, style)

    companion object {
        const val HAZE_DISTANCE = 10000f
        private val HAZE_COLOR = floatArrayOf(0.75f, 0.8f, 0.85f)

        // A static entry point for Java; JvmOverloads also provides a form without style, which
        // passes null.
        @JvmStatic
        @JvmOverloads
        fun applyDistanceColor(context: LandscapeContext, ct: FloatArray, distance: Float, style: String? = null) =
            context.applyColor(ct, distance, style)
    }

    /** The season of the moment, under the name the horse part gives it. */
    fun dayModel(): SeasonModel = model.seasonModel

    /** The style of the landscape's labels, such as a sign's place name. */
    var textStyle: TextStyle? = TextStyle(24f)

    /** A colour laid over everything the context colours (white: none), as a shot sets it. */
    val tint = Tint()

    inner class Tint {
        var color = 0xFFFFFF
            private set

        /** Takes [color] and recolours the landscape at once. */
        fun setValue(color: Int) {
            this.color = color
            // Dispatches a light-only delta directly, so lightChanged fires even while screenshot
            // mode stops update.
            dispatch(LandscapeContextDelta().also { it.light = true })
        }
    }

    /** Colours [ct] for an object [distance] away ([applyColor]). */
    fun updateColorTransform(ct: FloatArray, distance: Float, style: String?) = applyColor(ct, distance, style)

    /** Whether the landscape answers touch (shown in the app rather than as a wallpaper); set by whoever opens it. */
    var interactive = true

    fun isInteractive(): Boolean = interactive

    /** The load the app started for the landscape before opening it, which its load waits on; null for none. */
    var preloadTask: Task? = null

    /** What the landscape shows ([model]), as the village's spines read its season from it. */
    val info: Model
        get() = model
}
