/*
 * Hosts the settings fragment as the activity's whole content and always reports itself ready to
 * SettingsHost callers.
 */
package yo.activity

import android.os.Bundle
import app.permission.LocationPermissionActivity
import app.settings.AppSettingsFragment
import host.SettingsHost

/** The settings screen, opened from the main screen's overflow menu: [AppSettingsFragment]. */
class SettingsActivity : LocationPermissionActivity(), SettingsHost {
    override val isReady: Boolean
        get() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            // The fragment is added only on first creation; after recreation the fragment manager
            // restores it.
            supportFragmentManager.beginTransaction().add(android.R.id.content, AppSettingsFragment()).commitNow()
        }
    }
}
