// Stands in for the stores' billing libraries (Google Play Billing, RuStore's and Huawei's in-app
// purchase SDKs), which this build does not have: no store is reached, so the user has paid for
// nothing; it lists the products it is asked about and answers a purchase not bought. Only a
// test's own call (recordPurchase) gives it a purchase.
package store

import android.content.Intent
import app.callback.Callback2
import android.net.Uri
import base.App
import rs.core.event.Signal
import rs.core.task.Task
import rs.core.task.Task2

/** A store's billing service, by the store's [id] ([BillingServiceIds]). */
class StoreBillingService(val id: String) : BillingService {
    override val onRefreshFinish = Signal<Boolean>()
    override var skuDetailsList: List<Any>? = null
        private set

    private val purchases = ArrayList<Purchase>()
    private var purchase: Purchase? = null

    /** Records that the user bought [purchase]; the next refresh finds it. For tests only. */
    fun recordPurchase(purchase: Purchase) {
        purchases.add(purchase)
    }

    override fun getPurchase(): Purchase? = purchase

    override fun refresh(force: Boolean) {
        purchase = purchases.lastOrNull()
        onRefreshFinish.dispatch(true)
    }

    private var skuDetailsIds = emptyList<String>()

    override fun setSkuDetailsIds(ids: List<String>) {
        skuDetailsIds = ids
    }

    /** The store lists the products whose ids were set. */
    override fun loadSkuDetails(force: Boolean): Task = object : Task2() {
        override fun doStart() {
            skuDetailsList = skuDetailsIds.map(::SkuDetails)
            done()
        }
    }

    /** The store takes no payment: the purchase is answered not bought. */
    override fun purchase(sku: String, callback: Callback2) {
        // Google Play Billing shows the store's purchase screen and reports the outcome later
        // through its purchases listener. Here the callback runs at once with false, before this
        // call returns.
        callback.invoke(false)
    }

    /** Opens the store's page of the user's subscriptions. */
    override fun openSubscriptionPage(sku: String) {
        val context = App.getInstance()
        val uri = Uri.parse("https://play.google.com/store/account/subscriptions?sku=$sku&package=${context.packageName}")
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun isDiscountStillGranted(): Boolean = false

    /** Makes the stand-in service of each store. */
    object Factory : BillingServiceFactory {
        override fun createBillingService(id: String): BillingService = StoreBillingService(id)
    }
}
