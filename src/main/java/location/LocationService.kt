/*
 * Wraps Android's LocationManager for the network provider. Two flags, enabled and suspended,
 * decide whether continuous updates are registered. Every setter funnels into update, which
 * registers or removes the shared listener only when that decision changes. Single fixes go
 * through LocationRequest, which uses requestSingleFix, removeFixListener, onFix and onError to
 * reach the manager and the signals. Callbacks run on the main looper.
 */
package location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.os.Looper
import rs.core.RsError
import rs.core.event.EventDispatcher
import rs.core.event.Signal
import android.location.LocationManager as AndroidLocationManager

/**
 * The device's position, from Android's network location provider. While enabled and not
 * suspended it follows the position and sends each fix on [locationSignal]; [createRequest] asks
 * for one fix. [updateSignal] tells when the provider is switched on or off, [errorSignal] when a
 * request fails.
 */
class LocationService(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as AndroidLocationManager
    private val locationSignal = Signal<LocationFix?>()
    private val errorSignal = Signal<RsError>()
    private val updateSignal = EventDispatcher()
    private var enabled = false
    private var suspended = false
    private var following = false

    private val listener = object : LocationListener {
        // Each continuous fix goes straight out; requests send theirs through onFix to the same
        // signal.
        override fun onLocationChanged(location: Location) = locationSignal.dispatch(LocationFix.of(location))

        // Provider switches are heard only while following, since this listener is registered only
        // then.
        override fun onProviderEnabled(provider: String) = updateSignal.dispatch()

        override fun onProviderDisabled(provider: String) = updateSignal.dispatch()

        @Deprecated("Deprecated in Android")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }
    }

    fun locationSignal(): Signal<LocationFix?> = locationSignal

    fun errorSignal(): Signal<RsError> = errorSignal

    fun updateSignal(): EventDispatcher = updateSignal

    /**
     * This is the caller's switch, not the provider's state; createRequest checks the provider
     * itself.
     */
    fun isEnabled(): Boolean = enabled

    fun enable() {
        enabled = true
        update()
    }

    fun disable() {
        enabled = false
        update()
    }

    /** Follows the position again, when enabled. */
    fun startMonitoring() {
        suspended = false
        update()
    }

    /** Stops following the position, enabled or not, until [startMonitoring]. */
    fun suspendMonitoring() {
        suspended = true
        update()
    }

    /** A request for one fix; null when the provider is off. */
    fun createRequest(): LocationRequest? =
        if (manager.isProviderEnabled(PROVIDER)) LocationRequest(this) else null

    /**
     * Clears enabled so that update removes the listener; suspended stays as it was.
     */
    fun dispose() {
        enabled = false
        update()
    }

    @Suppress("MissingPermission")
    internal fun requestSingleFix(listener: LocationListener) {
        @Suppress("DEPRECATION")
        manager.requestSingleUpdate(PROVIDER, listener, Looper.getMainLooper())
    }

    internal fun removeFixListener(listener: LocationListener) = manager.removeUpdates(listener)

    internal fun onFix(fix: LocationFix) = locationSignal.dispatch(fix)

    internal fun onError(error: RsError) = errorSignal.dispatch(error)

    @Suppress("MissingPermission")
    private fun update() {
        // Example: enable and then suspendMonitoring turn follow true and then false, so the
        // listener is added and then removed; startMonitoring adds it again.
        val follow = enabled && !suspended
        // Only a change acts, so repeated enable or suspend calls never register the listener
        // twice or remove it twice.
        if (follow == following) return
        following = follow
        // Passes 60 s and 100 m as the minimum time and distance between updates.
        if (follow) manager.requestLocationUpdates(PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, listener, Looper.getMainLooper())
        else manager.removeUpdates(listener)
    }

    companion object {
        const val PROVIDER = AndroidLocationManager.NETWORK_PROVIDER
        private const val MIN_TIME_MS = 60_000L
        private const val MIN_DISTANCE_M = 100f

        /** Whether the location logs are kept quiet. */
        @JvmField
        var quiet = false
    }
}
