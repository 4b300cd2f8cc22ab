/*
 * Base preference screen that waits to build its settings until the host activity reports ready.
 * It also keeps immersive mode, hides the list dividers and pads the list below the top inset.
 * Subclasses fill the screen in onCreateSettings, which onCreate calls only when the host is
 * ready. Both preference listener callbacks return false unless overridden.
 */
package app.settings

import platform.AppContext
import host.SettingsHost
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import insets.InsetsHelper

abstract class SettingsBaseFragment : PreferenceFragmentCompat(),
    Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    private var settingsLoaded = false

    // Called from onCreate once the host activity is ready.
    protected abstract fun onCreateSettings(savedInstanceState: Bundle?)

    init {
        @Suppress("DEPRECATION")
        setRetainInstance(false)
    }

    /**
     * The host counts as ready when the activity is not a SettingsHost, including when there is no
     * activity at all, or when the SettingsHost reports isReady.
     */
    private val isHostReady: Boolean
        get() = getActivity() !is SettingsHost ||
                (getActivity() as SettingsHost?)?.isReady ?: false

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the host is not ready here, onCreate skips onCreateSettings and leaves settingsLoaded
        // false.
        settingsLoaded = isHostReady
        if (settingsLoaded) {
            onCreateSettings(savedInstanceState)
        }
        if (AppContext.isImmersive()) {
            val decor = requireActivity().window.decorView
            @Suppress("DEPRECATION")
            decor.systemUiVisibility =
                decor.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        // A transparent drawable with zero height hides the dividers between preferences.
        setDivider(ColorDrawable(0))
        setDividerHeight(0)

        val topInset = InsetsHelper.getTopInset(requireContext())
        // Only the top padding is replaced, so the list starts below the top system inset.
        view.setPadding(view.paddingLeft, topInset, view.paddingRight, view.paddingBottom)
        return view
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean = false

    override fun onPreferenceClick(preference: Preference): Boolean = false
}
