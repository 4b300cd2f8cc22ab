/*
 * Builds the overflow entries once, when the menu is constructed, so the unlimited entry reflects
 * the licence state at that moment. The entries are shown through OverflowMenuAdapter in an
 * AlertDialog. A tap maps the row index back to its item, and select then acts on the item's key:
 * a purchase, a screen, or an outside intent.
 */
package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import i18n.Localizer
import app.stationlist.StationsListActivity
import overflow.OverflowItem
import yo.activity.SettingsActivity
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel

/**
 * The overflow menu that the HUD's more button opens ([app.display.ScreenController.onShowMenu]),
 * a dialog of the app's entries: "unlimited" (while the licence is free) starts buying the yearly
 * subscription, "stations" opens the station list of the selected place, "settings" the settings
 * screen, "share" and "rate" the store's links.
 */
class OverflowMenu(private val activity: Activity) {
    /**
     * This order is the row order; a free licence puts unlimited first and shifts every other row
     * down by one.
     */
    val items = listOfNotNull(
        if (YoModel.licenseManager.isFree()) OverflowItem(3, "unlimited", Localizer.get("Unlimited")) else null,
        OverflowItem(0, "stations", Localizer.get("Weather stations")),
        OverflowItem(0, "settings", Localizer.get("Settings")),
        OverflowItem(0, "share", Localizer.get("Share")),
        OverflowItem(0, "rate", Localizer.get("Rate")),
    )

    fun show(): AlertDialog = AlertDialog.Builder(activity)
        .setAdapter(OverflowMenuAdapter(activity, items)) { _, which -> select(items[which]) }
        .show()

    private fun select(item: OverflowItem) {
        // A key not listed here does nothing.
        when (item.key) {
            "unlimited" -> YoModel.billingController.purchase(YoModel.billingModel.yearlySku)
            "stations" -> activity.startActivity(Intent(activity, StationsListActivity::class.java))
            "settings" -> activity.startActivity(Intent(activity, SettingsActivity::class.java))
            "share" -> activity.startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, StoreUtil.getShortDownloadFreeUrl()), null))
            "rate" -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(StoreUtil.getProductRatePageUrl())))
        }
    }
}
