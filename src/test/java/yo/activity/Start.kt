/*
 * Runs the app as one long test. It starts the local server, points the app's domain at it,
 * launches the main activity with the launcher intent, and lets the looper run for a set time
 * before stopping the server. The domain is set before the activity is built.
 */
package yo.activity

import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import platform.AppContext
import server.LocalServer
import java.util.concurrent.TimeUnit

/**
 * The host's part of the README's start command: starts the app's servers (the local stand-in,
 * which the app's server domain is pointed at), launches the app and lets its clock run.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        // Sends Robolectric's log output to standard output, so the app's logging shows while it
        // runs.
        ShadowLog.stream = System.out
        // The device's part of playing sounds: Robolectric's media player needs each file's length.
        // An hour: its shadow schedules a looping sound's events twice each loop, so short files
        // would fill the looper's queue.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        val server = LocalServer.start()
        AppContext.setDomain(server.domain)
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // In steps, so the app's worker threads (database, network) keep pace with the clock.
        // Five seconds of clock, or -Dstart.seconds=N.
        repeat(Integer.getInteger("start.seconds", 5) * 10) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        server.stop()
    }
}
