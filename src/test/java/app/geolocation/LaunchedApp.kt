package app.geolocation

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import app.database.DatabaseHolder
import app.ui.HostFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.await
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel
import java.time.Duration
import android.location.LocationManager as AndroidLocationManager

/**
 * Launches the app as its launcher does, its model loaded anew (with the location manager's
 * [savedState], when given, as saved before), and runs its clock until the window has preloaded;
 * a test ends it with [ActivityController.destroy].
 */
fun launchApp(savedState: String? = null): ActivityController<MainActivity> {
    savedState?.let { DatabaseHolder.getDatabase().propertiesQueries.insertOrReplace("location", it) }
    YoModel.load()
    val app = Robolectric.buildActivity(MainActivity::class.java).setup()
    val host = app.get().supportFragmentManager.fragments.single() as HostFragment
    await { YoModel.isLoaded() && host.mainWindow.preloadTask == null }
    // The village's life is not what these tests are about: its actors stand still.
    host.glView!!.scene.landscapeHolder.stop()
    return app
}

val androidLocationManager: AndroidLocationManager
    get() = RuntimeEnvironment.getApplication().getSystemService(AndroidLocationManager::class.java)

/** A fix of the device's network provider, [after] the last one (the service follows with one a minute at most). */
fun feedFix(latitude: Double, longitude: Double, after: Duration = Duration.ofSeconds(61)) {
    shadowOf(Looper.getMainLooper()).idleFor(after)
    val location = Location(AndroidLocationManager.NETWORK_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 50f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(androidLocationManager).simulateLocation(location)
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The user answers the permission request on [activity]'s screen with [results] (null: the request
 * was interrupted), handed back as Android does, to [receiver] when the screen was made anew; a
 * given permission is granted to the app.
 */
fun answerPermissions(activity: Activity, results: IntArray?, receiver: Activity = activity) {
    val request = shadowOf(activity).nextStartedActivityForResult
    val names = shadowOf(activity).lastRequestedPermission.requestedPermissions
    if (results != null) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*names.filterIndexed { i, _ -> results[i] == 0 }.toTypedArray())
    val data = results?.let {
        Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", it)
    }
    shadowOf(receiver).receiveResult(request.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
}
