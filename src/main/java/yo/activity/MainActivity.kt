/*
 * Adds the app's host fragment. When opened for an alarm, it keeps the window over the lock screen
 * and the screen on until stopAlarm, and it carries that state across recreation.
 */
package yo.activity

import android.os.Bundle
import android.view.WindowManager
import app.permission.LocationPermissionActivity
import app.ui.HostFragment
import rs.core.p

/**
 * The launcher activity: hosts [HostFragment], which runs the app. An intent that carries an alarm
 * instance id (`_id`) opens it in alarm mode, shown over the lock screen until [stopAlarm].
 */
class MainActivity : LocationPermissionActivity() {
    var isAlarmActive = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        p("MainActivity", "onCreate")
        // A restored activity uses its saved flag, so an alarm stopped before recreation stays
        // stopped even though the intent still has _id. Only a first creation reads the intent.
        if (savedInstanceState?.getBoolean(KEY_ALARM_ACTIVE) ?: intent.hasExtra("_id")) {
            isAlarmActive = true
            window.addFlags(ALARM_FLAGS)
        }
        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the fragment itself, so adding it again
            // would stack a second one.
            supportFragmentManager.beginTransaction().add(android.R.id.content, HostFragment()).commitNow()
        }
    }

    fun stopAlarm() {
        isAlarmActive = false
        window.clearFlags(ALARM_FLAGS)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_ALARM_ACTIVE, isAlarmActive)
    }

    private companion object {
        const val KEY_ALARM_ACTIVE = "isAlarmActive"

        @Suppress("DEPRECATION")
        const val ALARM_FLAGS = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    }
}
