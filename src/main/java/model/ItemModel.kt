/*
 * Contract for binding a list item's data into its view.
 */
package model

import app.ui.model.ListItem

/** Shows a list item in the view it was made for. */
interface ItemModel {
    fun bind(item: ListItem)
}
