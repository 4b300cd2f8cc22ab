/*
 * Models settings screens as plain items. Groups hold other items in insertion order, and the
 * switch and list items keep their current choice in an ItemValue, so listeners hear each change.
 */
package items

/** An item of a settings screen, shown by the preference whose key is its [id]. */
open class SettingsItem(val id: String) {
    /** Whether the row keeps room for an icon on its left. */
    var iconSpaceReserved = false
    /**
     * Starts true, so every item shows until a caller sets it to false.
     */
    var visible = true
}

/** A titled group of items. */
class GroupItem(id: String, val title: String) : SettingsItem(id) {
    /**
     * Children keep the order in which callers add them.
     */
    val items = ArrayList<SettingsItem>()
}

/** A title and a text, which may be clicked. */
class TextItem(id: String, val title: String, var text: String, val clickable: Boolean) : SettingsItem(id)

/** An on/off setting. */
class SwitchItem(id: String, checked: Boolean) : SettingsItem(id) {
    /**
     * Assigning a different Boolean to checked.value dispatches it to the listeners.
     */
    val checked = ItemValue(checked)
}

/** A choice of one of [entries], labels by value. */
class ListItem(id: String, val title: String, val entries: Map<String, String>, value: String) : SettingsItem(id) {
    /**
     * Holds the chosen key of entries; nothing here checks it against the map.
     */
    val value = ItemValue(value)
}
