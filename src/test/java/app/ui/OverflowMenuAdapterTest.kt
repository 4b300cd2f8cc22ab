/*
 * Checks the rows OverflowMenuAdapter builds from OverflowItem lists: that each item's type is the
 * adapter's view type, which views each row type fills, and when a row gets the ad mark. rows
 * builds a fresh adapter over the given items and asks it for every row with no view to reuse, so
 * each check sees freshly inflated layouts.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import overflow.OverflowItem
import yo.app.R
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class OverflowMenuAdapterTest {
    /**
     * JUnit makes a new instance of the class for each test, so each test gets a new activity; it
     * is the context the adapter inflates with.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun rows(vararg items: OverflowItem): List<View> {
        val adapter = OverflowMenuAdapter(activity, items.toList())
        assertEquals(items.map { it.type }, items.indices.map(adapter::getItemViewType))
        // A null convertView forces a new inflation, and the FrameLayout serves as the parent.
        return items.indices.map { adapter.getView(it, null, FrameLayout(activity)) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun rowTypesFillTheirLayouts() {
        val (regular, separator, emoji) = rows(
            OverflowItem(0, "settings", "Settings").apply { summary = "Sound, units" },
            OverflowItem(1, null, null),
            OverflowItem(4, "help", "Help").apply { emoji = "?" },
        )
        assertEquals("Settings", regular.text(R.id.title))
        assertEquals("Sound, units", regular.text(R.id.summary))
        assertEquals("", regular.text(R.id.ad_mark))
        assertNull(separator.findViewById(R.id.title))
        assertEquals("?", emoji.text(R.id.emoji))
        assertEquals(View.VISIBLE, emoji.findViewById<View>(R.id.emoji).visibility)
        assertEquals(View.GONE, emoji.findViewById<View>(R.id.icon).visibility)
    }

    @Test
    fun buyUnlimitedRowOfAFreeLicenceAndTheNotificationRowAreMarkedAsAds() {
        assertTrue(YoModel.licenseManager.isFree())
        val (buy, notification) = rows(OverflowItem(3, "unlimited", "Unlimited"), OverflowItem(0, "notification", "News"))
        // A type 3 row's layout has no emoji view at all.
        assertNull(buy.findViewById(R.id.emoji))
        assertEquals("Unlimited", buy.text(R.id.title))
        assertEquals("Ad", buy.text(R.id.ad_mark))
        assertEquals("Ad", notification.text(R.id.ad_mark))

        // commit writes at once, so the next adapter reads the flag and drops the mark from the
        // notification row.
        activity.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit()
            .putString("overflow_notification_not_ad", "true").commit()
        val (notAd) = rows(OverflowItem(0, "notification", "News"))
        assertEquals("", notAd.text(R.id.ad_mark))
    }
}
