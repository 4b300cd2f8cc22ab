/*
 * Tests how SettingsFragment binds a SettingsModel to preferences and writes changes back.
 * SoundModel keeps its values in a map; SoundSettingsFragment builds in code a screen whose keys
 * match the model's items. Values pass from the map to the screen through the model's refresh, and
 * from the screen to the map through the listeners added in load. NotReadyHost shows that the
 * fragment builds nothing while its host is not ready.
 */
package app.settings

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreferenceCompat
import host.SettingsHost
import items.GroupItem
import items.ListItem
import items.SwitchItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import settingsmodel.SettingsModel
import yo.ui.settings.CustomListPreference

/** A sound screen whose settings live in [store]. */
private class SoundModel(val store: MutableMap<String, Any>) : SettingsModel("Sound") {
    /**
     * Defaults false and "c"; the store starts with true and "f", and the screen shows those, so
     * refresh's values replace the defaults.
     */
    val sound = SwitchItem("sound", false)
    val units = ListItem("units", "Units", mapOf("c" to "Celsius", "f" to "Fahrenheit"), "c")

    /**
     * Every change of an item, from the screen or from code, is written into store.
     */
    override fun load() {
        items += GroupItem("general", "General").apply { items += listOf(sound, units) }
        sound.checked.add { store["sound"] = it }
        units.value.add { store["units"] = it }
    }

    /**
     * The casts need both keys in store with these types.
     */
    override fun refresh() {
        sound.checked.value = store["sound"] as Boolean
        units.value.value = store["units"] as String
    }

    override fun dispose() {
    }
}

class SoundSettingsFragment : SettingsFragment(0) {
    /**
     * Starting values differ from the model's defaults, so the asserts show which ones the screen
     * reads.
     */
    val store = mutableMapOf<String, Any>("sound" to true, "units" to "f")

    override fun buildModel(): SettingsModel = SoundModel(store)

    /** The screen its XML would hold. */
    override fun addPreferencesFromResource(preferencesResId: Int) {
        val context = requireContext()
        // Keys must match the model's items, since binding and findPreference go by key.
        preferenceScreen = preferenceManager.createPreferenceScreen(context).apply {
            val group = PreferenceCategory(context).apply { key = "general" }
            addPreference(group)
            group.addPreference(SwitchPreferenceCompat(context).apply { key = "sound" })
            group.addPreference(CustomListPreference(context, null).apply { key = "units" })
        }
    }
}

class NotReadyHost : AppCompatActivity(), SettingsHost {
    /**
     * Tells the fragment its host is not ready yet.
     */
    override val isReady = false
}

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private fun open(activity: AppCompatActivity) = SoundSettingsFragment().also {
        // commitNow adds the fragment at once, so it is built before the asserts run.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
    }

    @Test
    fun bindsTheModelAndWritesChangesBack() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = open(activity)
        val sound = fragment.findPreference<SwitchPreferenceCompat>("sound")!!
        val units = fragment.findPreference<CustomListPreference>("units")!!
        // The activity takes the model's name as its title.
        assertEquals("Sound", activity.title)
        assertEquals("General", fragment.findPreference<Preference>("general")!!.title)
        assertTrue(sound.isChecked)
        assertEquals("f", units.value)
        assertEquals("Units", units.title)
        // Entries are the map's labels, in its order.
        assertEquals(listOf("Celsius", "Fahrenheit"), units.entries.map { it.toString() })
        // The summary is the label of the current value, "f" giving "Fahrenheit".
        assertEquals("Fahrenheit", units.summary)

        sound.performClick()
        assertFalse(sound.isChecked)
        assertEquals(false, fragment.store["sound"])
        // The change is accepted and reaches the store through the model.
        assertTrue(units.callChangeListener("c"))
        assertEquals("c", fragment.store["units"])
        assertEquals("Celsius", units.summary)

        (fragment.model as SoundModel).units.value.value = "f"
        assertEquals("f", units.value)
        assertEquals("Fahrenheit", units.summary)
    }

    @Test
    fun waitsForItsHost() {
        val fragment = open(Robolectric.buildActivity(NotReadyHost::class.java).setup().get())
        // With the host not ready, no screen is built.
        assertNull(fragment.preferenceScreen)
    }
}
