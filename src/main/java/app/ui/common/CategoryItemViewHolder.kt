/*
 * Counted view holder bound from just a category index and an AdEventListener.
 */
package app.ui.common

import android.view.View
import app.ui.model.AdEventListener

abstract class CategoryItemViewHolder(itemView: View) : CountedViewHolder(itemView) {
    abstract fun bind(categoryIndex: Int, listItem: AdEventListener)
}
