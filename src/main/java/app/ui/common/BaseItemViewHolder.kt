/*
 * Base class for list view holders bound from a category index, an AdEventListener and a ListItem.
 */
package app.ui.common

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.ui.model.AdEventListener
import app.ui.model.ListItem

abstract class BaseItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(categoryIndex: Int, listItem: AdEventListener, item: ListItem)
}
