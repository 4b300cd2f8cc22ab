/*
 * Groups a window's state: the location, a moment model holding the app's weather model, a
 * controller moving that moment, the playing flag and the screen. WindowLocation dispatches a
 * LocationDelta only when the id really changes. MomentModel relays each moment change as its own
 * DeltaEvent. resolvedId and info are looked up through the location manager and the cache on
 * every read; nothing is kept.
 */
package app.window

import app.geolocation.LocationCache
import app.geolocation.LocationDelta
import app.geolocation.LocationInfo
import app.ui.ScreenView
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import weather.WeatherModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.moment.Moment
import yo.lib.mp.model.moment.MomentController

/**
 * What a window shows: the [location], its moment and weather ([momentModel]), moved by the
 * [momentController], whether its time plays, and the [screen] over it.
 */
class WindowModel(val screen: ScreenView) {
    val location = WindowLocation()
    val momentModel = MomentModel()
    /**
     * Moves the same Moment that momentModel holds, so its moves reach momentModel.onChange.
     */
    val momentController = MomentController(momentModel.moment)

    var isPlaying = false
        private set

    fun setPlaying(value: Boolean) {
        // No event is dispatched when this changes.
        isPlaying = value
    }
}

/** The location a window shows: [id] as selected ("#home" etc.), none at first; [onChange] tells a [LocationDelta]. */
class WindowLocation {
    val onChange = Signal<DeltaEvent>()

    var id: String? = null
        private set

    /** The place [id] stands for. */
    val resolvedId: String?
        get() = YoModel.locationManager.resolveLocationId(id)

    /** The place shown, which must be cached. */
    val info: LocationInfo
        get() = LocationCache.find(checkNotNull(resolvedId))

    /** Whether the location is the device's own ("#auto", or "#home" while home follows the device). */
    fun isGeoLocation(): Boolean = YoModel.locationManager.isGeoLocation(id)

    fun select(id: String) {
        // Selecting the same id again dispatches nothing, so listeners hear only real changes.
        if (this.id == id) return
        this.id = id
        // Only idChanged is set in the delta.
        onChange.dispatch(DeltaEvent("change", LocationDelta().apply { idChanged = true }))
    }
}

/** A window's moment and the weather at it, the app model's; [onChange] tells when the moment moves. */
class MomentModel {
    val moment = Moment()
    val weather: WeatherModel = YoModel.weather.model
    val onChange = Signal<DeltaEvent>()

    init {
        // Registered once at construction; each moment event is wrapped as the value of a "change"
        // DeltaEvent.
        moment.onChange.add { onChange.dispatch(DeltaEvent("change", it)) }
    }
}

/** A moment the window was asked to open at: [time] UTC or [localTime] local, in ms, 0 when not given. */
class MomentRequest(val time: Long, val localTime: Long)
