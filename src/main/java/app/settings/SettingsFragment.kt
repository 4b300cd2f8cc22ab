/*
 * Preference screen driven by a SettingsModel: the XML resource supplies the preferences, and the
 * model's items, matched by id, set their titles, visibility, values and listeners. onPause
 * disposes the model, and onResume refreshes and rebinds it once the XML is loaded. List listeners
 * are tracked so each rebind and onDestroy can remove them.
 */
package app.settings

import settingsmodel.SettingsModel
import platform.AppContext
import items.GroupItem
import items.ListItem
import items.SettingsItem
import items.SwitchItem
import items.TextItem
import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import rs.core.event.SignalListener
import yo.ui.settings.CustomListPreference

abstract class SettingsFragment(private val xmlResId: Int) : SettingsBaseFragment() {

    private val listeners = mutableListOf<ItemListener>()

    /**
     * The model is built on first access and never rebuilt, so the same instance is disposed on
     * pause and refreshed on resume; a pause before any access builds it only to dispose it.
     */
    val model: SettingsModel by lazy(::buildModel)

    abstract fun buildModel(): SettingsModel

    private var preferencesLoaded = false

    private fun disposeModel() {
        model.dispose()
    }

    private fun disposeListeners() {
        for (listener in listeners) {
            listener.dispose()
        }
        listeners.clear()
    }

    protected open fun rebuildItems() {
        model.refresh()
        // The old list listeners are dropped before binding adds new ones, so repeated rebinds do
        // not stack listeners on the same value.
        disposeListeners()

        requireActivity().setTitle(model.title)

        for (item in model.items) {
            // A group may have no matching preference and is then skipped, but every bound item
            // needs one, or bindItem throws.
            val group = findPreference<Preference>(item.id)
            when (item) {
                is GroupItem -> {
                    if (group != null) {
                        group.setTitle(item.title)
                        group.setVisible(item.visible)
                        group.setIconSpaceReserved(false)
                    }
                    for (child in item.items) {
                        bindItem(child)
                    }
                }
                else -> bindItem(item as SettingsItem)
            }
        }
    }

    private fun bindItem(item: SettingsItem) {
        val pref = findPreference<Preference>(item.id) ?: error("pref missing id=${item.id}")
        pref.setIconSpaceReserved(item.iconSpaceReserved)
        pref.setVisible(item.visible)
        if (item is TextItem) {
            pref.setTitle(item.title)
            pref.setSummary(item.text)
            // Clickable text items send their clicks to this fragment.
            pref.setOnPreferenceClickListener(if (item.clickable) this else null)
        }
        if (item is SwitchItem) {
            val sw = pref as SwitchPreferenceCompat
            sw.setChecked(item.checked.value)
            // This replaces any earlier change listener, so the model decides whether the toggle
            // is kept.
            sw.setOnPreferenceChangeListener { _, o ->
                onSwitchChanged(item, pref, o)
            }
        } else if (item is ListItem) {
            val list = pref as CustomListPreference
            list.setValue(item.value.value)
            bindListPreference(list, item)
            val listener = ListValueListener(item, pref)
            item.value.addListener(listener)
            listeners.add(listener)

            list.setOnPreferenceChangeListener { _, o ->
                onListChanged(listener, item, this@SettingsFragment, pref, pref, o)
            }
        }
        onItemBound(pref, item)
    }

    protected open fun onItemBound(pref: Preference, item: SettingsItem) {
    }

    override fun onCreateSettings(savedInstanceState: Bundle?) {
        // The XML must be added before rebuildItems, because bindItem looks up each item by id;
        // preferencesLoaded then lets onResume rebind.
        addPreferencesFromResource(xmlResId)
        preferencesLoaded = true
        model.load()
        rebuildItems()
        if (AppContext.isImmersive()) {
            val decor = requireActivity().window.decorView
            @Suppress("DEPRECATION")
            decor.systemUiVisibility =
                decor.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        disposeListeners()
    }

    override fun onPause() {
        super.onPause()
        disposeModel()
    }

    override fun onResume() {
        super.onResume()
        if (preferencesLoaded) {
            rebuildItems()
        }
    }

    private inner class ListValueListener(
        private val item: SettingsItem,
        private val preference: Preference
    ) : ItemListener(item) {
        private var suppressed = false

        override fun dispose() {
            (item as ListItem).value.removeListener(this)
        }

        /**
         * This is suppressed while onListChanged writes the value, so the fragment's own edit does
         * not rebind the whole preference.
         */
        fun onValueChanged(value: String?) {
            if (suppressed) {
                return
            }

            bindListPreference(preference as CustomListPreference, item as ListItem)
        }

        fun setSuppressed(value: Boolean) {
            suppressed = value
        }

        override fun onEvent(event: Any?) {
            onValueChanged(event as String?)
        }
    }

    abstract inner class ItemListener(item: SettingsItem) :
        SignalListener<Any?> {
        abstract fun dispose()
    }

    companion object {
        private fun onSwitchChanged(
            item: SettingsItem,
            preference: Preference,
            newValue: Any?
        ): Boolean {
            val switchItem = item as SwitchItem
            switchItem.checked.value = newValue as Boolean
            // Returns false when the model did not keep the new value, for example when true is
            // written but false is still read back, so the switch is not updated.
            return switchItem.checked.value == newValue
        }

        private fun onListChanged(
            listener: ListValueListener,
            item: SettingsItem,
            fragment: SettingsFragment,
            preference: Preference,
            p: Preference,
            newValue: Any?
        ): Boolean {
            // The model is written with the listener suppressed so this edit does not trigger a
            // rebind; the summary is then set from the value the model now holds.
            listener.setSuppressed(true)
            val listItem = item as ListItem
            listItem.value.value = newValue as String
            listener.setSuppressed(false)
            fragment.selectListEntry(
                preference as CustomListPreference,
                listItem.value.value
            )
            return true
        }
    }

    private fun bindListPreference(preference: CustomListPreference, item: ListItem) {
        preference.setTitle(item.title)
        preference.setDialogTitle(item.title)
        // The labels come from the map's values and the entry values from its keys, both from the
        // same map, so they line up by index.
        preference.setEntries(item.entries.values.toTypedArray())
        preference.setEntryValues(item.entries.keys.toTypedArray())
        preference.setValue(item.value.value)
        selectListEntry(preference, item.value.value)
    }

    private fun selectListEntry(preference: CustomListPreference, value: String) {
        val values = preference.getEntryValues().toList()
        // With entry values [a, b] and the value b, index 1 selects the second label as the
        // summary; an unknown value leaves the summary unchanged.
        val index = values.indexOf(value)
        if (index != -1) {
            preference.setSummary(preference.getEntries()[index])
        }
    }

}
