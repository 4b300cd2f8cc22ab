/*
 * Wraps a landscape id as a list item. The title is the text after the last dot, or the whole id
 * when there is no dot.
 */
package yo.landcape.ui.mp.organizer.viewmodel

import app.ui.model.ListItem

/** A landscape as the landscape organizer shows it: its [landscapeId] and [title]. */
class LandscapeViewItem(val landscapeId: String) : ListItem {
    val title: String
        get() = landscapeId.substringAfterLast('.')
}
