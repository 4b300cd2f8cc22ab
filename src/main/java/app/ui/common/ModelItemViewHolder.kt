/*
 * Ignores the category index and the listener, and hands each ListItem to its ItemModel's bind
 * method.
 */
package app.ui.common

import android.view.View
import app.ui.model.AdEventListener
import app.ui.model.ListItem
import model.ItemModel

class ModelItemViewHolder(
    itemView: View,
    private val model: ItemModel
) : BaseItemViewHolder(itemView) {
    override fun bind(categoryIndex: Int, categoryViewItem: AdEventListener, item: ListItem) {
        model.bind(item)
    }
}
