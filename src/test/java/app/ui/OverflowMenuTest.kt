/*
 * Checks the overflow menu that the HUD's more button opens in landscape, and what its rows start.
 * Setup restarts a stalled model load, builds MainActivity and waits until billing has started and
 * the HUD has its more button; teardown takes the activity through pause, stop and destroy.
 * openMenu presses the button and waits for a new AlertDialog, and select clicks the row whose
 * OverflowItem has a given key, so each test acts on rows by key rather than by position.
 */
package app.ui

import android.app.AlertDialog
import android.content.Intent
import app.stationlist.StationsListActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import overflow.OverflowItem
import platform.AppContext
import server.await
import yo.activity.MainActivity
import yo.activity.SettingsActivity
import yo.lib.mp.model.YoModel

/** The overflow menu the HUD's more button opens (shown in landscape, where the HUD has the button), and its rows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class OverflowMenuTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    /** Launches the app and runs it until its HUD is up. */
    @Before
    fun launch() {
        // A model load an earlier test left running never finishes (the looper's queue is cleared between tests).
        if (!YoModel.loadTask.isFinished) YoModel.load()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The tests need both the started billing controller and the more button, so setup waits
        // for both.
        await { YoModel.billingController.isStarted && host().mainWindow.screen?.hud?.moreButton != null }
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    private fun host() = activity.supportFragmentManager.fragments.single() as HostFragment

    /** Presses the HUD's more button and gives the menu it opens. */
    private fun openMenu(): AlertDialog {
        // The dialog shown before the click is kept and compared by identity below, so an earlier
        // menu is not mistaken for the new one.
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        val button = host().mainWindow.screen!!.hud.moreButton!!
        // The click goes to the button's signal directly, not through touch.
        button.onClick.dispatch(button)
        await { ShadowAlertDialog.getLatestAlertDialog() !== shown }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    private fun AlertDialog.select(key: String) {
        val row = (0 until listView.adapter.count).single { (listView.adapter.getItem(it) as OverflowItem).key == key }
        // performItemClick needs a row view, so the adapter makes one, and the row index also
        // serves as its id.
        listView.performItemClick(listView.adapter.getView(row, null, listView), row, row.toLong())
    }

    @Test
    fun theMoreButtonOpensTheMenuWhoseRowsOpenTheStationListAndTheSettingsScreen() {
        val menu = openMenu()
        val keys = (0 until menu.listView.adapter.count).map { (menu.listView.adapter.getItem(it) as OverflowItem).key }
        assertEquals(listOf("unlimited", "stations", "settings", "share", "rate"), keys)
        menu.select("stations")
        assertEquals(StationsListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        openMenu().select("settings")
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun theUnlimitedRowStartsAPurchaseTheStoreAnswersUnpaid() {
        val menu = openMenu()
        var refreshed = false
        // Set when the billing service ends a refresh; the purchase the row starts must have led
        // to one by the time select returns.
        YoModel.billingController.service.onRefreshFinish.add { refreshed = true }
        menu.select("unlimited")
        assertTrue(refreshed)
        assertTrue(YoModel.licenseManager.isFree())
    }

    @Test
    fun theShareRowSharesTheStoresLinkUntilADomainIsSet() {
        fun shared(): String {
            openMenu().select("share")
            val chooser = shadowOf(activity).nextStartedActivity
            // The share row starts a chooser, and the intent it wraps carries the shared text.
            return (chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        }
        assertTrue(shared().startsWith("https://"))
        AppContext.setDomain("example.test")
        assertEquals("http://example.test", shared())
    }
}
