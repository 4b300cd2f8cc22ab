/*
 * Robolectric tests of the upgrade that runs when MainActivity is created: each test seeds a
 * stored version code and old preferences or files, creates the activity, then waits for the
 * upgrade's results. Before each test the model is loaded, as a start finds it when the activity
 * is made again. await idles the main looper and also sleeps, so work finishing off the main
 * thread can complete. A finished upgrade, like a first run, leaves the version code at 1833.
 */
package app.migration

import android.os.Looper
import androidx.preference.PreferenceManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.activity.MainActivity
import yo.core.options.GeneralOptions
import yo.core.options.OptionsStorage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Up to 300 rounds, each 100 ms of looper time plus 10 ms real time, about 30 s of looper time
     * in all; then the test fails with "timed out".
     */
    private fun await(condition: () -> Boolean) {
        repeat(300) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The real sleep gives other threads time; idling the looper alone runs only
            // main-thread tasks.
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** The model of this test's app, loaded (as the start finds it when the activity is made again). */
    @Before
    fun loadModel() {
        val task = YoModel.load()
        await { task.isFinished }
    }

    @Test
    fun anUpgradeFromAnOldVersionRunsItsStepsAtStartAndSetsTheirFlags() {
        // A version code of 600 puts this launch before every step that the asserts below check.
        OptionsStorage.setLong("version_code", 600)
        // Stored in the default preferences; the asserts show the upgrade carries timestamp and
        // legacy_sound into OptionsStorage.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("timestamp", 1234L).putBoolean("legacy_sound", true).apply()
        // An old weather database file, parent folders made first; the upgrade must delete it.
        val weatherDb = app.getDatabasePath("weather.db").apply { parentFile!!.mkdirs(); writeText("old") }

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits for both flags, the migration's and the database drop's, before checking anything.
        await { OptionsStorage.isMigrationDone() && OptionsStorage.getBoolean("weather_database_droped", false) }

        assertEquals(1234L, OptionsStorage.getTimestamp())
        assertTrue(GeneralOptions.isSettingsUpgraded())
        assertTrue(OptionsStorage.getBoolean("upgraded_to_2_27_7", false))
        // Read with default true, so only a stored false passes.
        assertFalse(OptionsStorage.getBoolean("photo_landscape_enabled", true))
        assertFalse(weatherDb.exists())
        assertTrue(OptionsStorage.getBoolean("legacy_sound", false))
    }

    /** Upgrades from the versions before the last three steps: each starts cleanly, and its steps run once. */
    @Test
    fun upgradesFrom1000And1500And1820RunTheirStepsOnce() {
        // Orientation info 1 of a landscape, whose transform the upgrade steps clear.
        fun transform(id: String) = LandscapeInfoCollection.get(id).getOrientationInfo(1)
        fun launchFrom(version: Long): List<Boolean> {
            // commit, not apply, so the options are empty before the version is written.
            app.getSharedPreferences("options", 0).edit().clear().commit()
            OptionsStorage.setLong("version_code", version)
            // Both landscapes get a transform, so each launch shows which steps cleared which.
            for (id in listOf("com.yowindow.town", "com.yowindow.valley")) transform(id).transform = floatArrayOf(2f)
            // the upgrade runs as the app starts (the activity's create); the landscape isn't needed
            Robolectric.buildActivity(MainActivity::class.java).create()
            // The upgrade ends by recording 1833 as the version code.
            await { GeneralOptions.getVersionCode() == 1833L }
            // Whether each transform was cleared, town first, e.g. [false, true] when only the
            // valley's step ran.
            return listOf(transform("com.yowindow.town").transform == null, transform("com.yowindow.valley").transform == null)
        }
        assertEquals(listOf(true, true), launchFrom(1000))
        // Also set by the upgrade from 1000.
        assertEquals(7, LandscapeInfoCollection.get("com.yowindow.ocean").trialDaysCounter)
        assertEquals(listOf(true, true), launchFrom(1500))
        // From 1820 the step clearing the town's transform no longer runs; the valley's still
        // does.
        assertEquals(listOf(false, true), launchFrom(1820))
        // the next start is of the running version
        transform("com.yowindow.valley").transform = floatArrayOf(2f)
        Robolectric.buildActivity(MainActivity::class.java).create()
        // No await here: the version is already 1833, so nothing changes, and fixed idling is
        // enough.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        assertEquals(listOf(2f), transform("com.yowindow.valley").transform?.toList())
    }

    @Test
    fun aFirstRunIsOfTheInstalledVersionAndSkipsTheOldSteps() {
        // Nothing seeded: no version code is stored before this launch.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        assertEquals(1833L, GeneralOptions.getVersionCode())
        assertFalse(GeneralOptions.isSettingsUpgraded())
        // A first run records the version and sets neither upgrade flag.
        assertFalse(OptionsStorage.isMigrationDone())
    }
}
