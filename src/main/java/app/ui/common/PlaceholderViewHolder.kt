/*
 * Fills a row with placeholder tiles whose size is given by tileSize in dp. The constructor adds
 * five tiles to placeholder_container, each built by the companion createPlaceholder. That method
 * inflates placeholder_item, converts tileSize to pixels with Dimens.dpToPx, and uses that size
 * for both width and height of the inner view.
 */
package app.ui.common

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.R
import display.Dimens

class PlaceholderViewHolder(itemView: View, tileSize: Int) : CountedViewHolder(itemView) {
    override val count: Int
        get() = 4

    private val container: ViewGroup = itemView.findViewById<ViewGroup>(R.id.placeholder_container)

    init {
        val placeholdersCount = 5
        for (i in 0 until placeholdersCount) {
            // itemView must be a ViewGroup or the cast throws. It serves only as the inflation
            // parent; the tile is added to container.
            container.addView(createPlaceholder(tileSize, itemView as ViewGroup))
        }
    }

    companion object {
        /**
         * Content Placeholder
         */
        fun createPlaceholder(tileSize: Int, parent: ViewGroup): View {
            val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // With attachToRoot set to false, the view is not added to parent here, and parent
            // only supplies context and layout params.
            val view = inflater.inflate(R.layout.placeholder_item, parent, false)

            // Size the inner placeholder view
            val placeholderImageView = view.findViewById<View>(R.id.placeholder_inner)
            val layoutParams = placeholderImageView.layoutParams

            // Width and height both come from the same dp value. For example, tileSize 48 makes a
            // square of dpToPx(48f) pixels on each side.
            layoutParams.width = Dimens.dpToPx(tileSize.toFloat())
            layoutParams.height = Dimens.dpToPx(tileSize.toFloat())

            // Apply the updated layout parameters to the inflated root view
            view.layoutParams = layoutParams

            return view
        }
    }
}
