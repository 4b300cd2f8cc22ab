package yo.activity

import androidx.appcompat.app.AppCompatActivity
import host.SettingsHost

/** The settings screen, opened from the main screen's overflow menu. */
class SettingsActivity : AppCompatActivity(), SettingsHost {
    override val isReady: Boolean
        get() = true
}
