/*
 * Checks that PlaceholderViewHolder fills its item view's placeholder container with five tiles
 * sized from a dp value. It runs under xhdpi, so the dp to pixel conversion is fixed.
 */
package app.ui.common

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class PlaceholderViewHolderTest {
    @Test
    fun showsFiveSquareTilesOfTileSizeDp() {
        val context = RuntimeEnvironment.getApplication()
        // The test gives only the container that the holder looks up, and the holder adds the
        // tiles to it.
        val itemView = FrameLayout(context).apply { addView(LinearLayout(context).apply { id = R.id.placeholder_container }) }
        PlaceholderViewHolder(itemView, 40)
        val container = itemView.findViewById<ViewGroup>(R.id.placeholder_container)
        assertEquals(5, container.childCount)
        for (i in 0 until container.childCount) {
            val tile = container.getChildAt(i).findViewById<View>(R.id.placeholder_inner)
            // At xhdpi one dp is two pixels, so 40 dp gives 80.
            assertEquals(80, tile.layoutParams.width)
            assertEquals(80, tile.layoutParams.height)
        }
    }
}
