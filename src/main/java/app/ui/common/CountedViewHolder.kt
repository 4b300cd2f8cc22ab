/*
 * View holder base whose subclasses must supply a count value.
 */
package app.ui.common

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class CountedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract val count: Int
}
