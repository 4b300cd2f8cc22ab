/*
 * Defines a settings screen's content. Subclasses fill the shared items list in load and keep it
 * current through refresh until dispose.
 */
package settingsmodel

import items.SettingsItem

/**
 * The content of a settings screen: its [title] and [items]. [load] makes the items, [refresh]
 * reads their values anew from where the settings live, and [dispose] stops following them.
 */
abstract class SettingsModel(val title: String) {
    val items = ArrayList<SettingsItem>()

    abstract fun load()

    abstract fun refresh()

    abstract fun dispose()
}
