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

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun await(condition: () -> Boolean) {
        repeat(300) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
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
        OptionsStorage.setLong("version_code", 600)
        // the steps for the landscapes this app doesn't have count as done
        for (flag in listOf("upgraded_to_2_29_16", "upgraded_to_2_45_24", "upgraded_to_2_46_8")) OptionsStorage.setBoolean(flag, true)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("timestamp", 1234L).putBoolean("legacy_sound", true).apply()
        val weatherDb = app.getDatabasePath("weather.db").apply { parentFile!!.mkdirs(); writeText("old") }

        Robolectric.buildActivity(MainActivity::class.java).setup()
        await { OptionsStorage.isMigrationDone() && OptionsStorage.getBoolean("weather_database_droped", false) }

        assertEquals(1234L, OptionsStorage.getTimestamp())
        assertTrue(GeneralOptions.isSettingsUpgraded())
        assertTrue(OptionsStorage.getBoolean("upgraded_to_2_27_7", false))
        assertFalse(OptionsStorage.getBoolean("photo_landscape_enabled", true))
        assertFalse(weatherDb.exists())
        assertTrue(OptionsStorage.getBoolean("legacy_sound", false))
    }

    @Test
    fun aFirstRunIsOfTheInstalledVersionAndSkipsTheOldSteps() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        assertEquals(1833L, GeneralOptions.getVersionCode())
        assertFalse(GeneralOptions.isSettingsUpgraded())
        assertFalse(OptionsStorage.isMigrationDone())
    }
}
