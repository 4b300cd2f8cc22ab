/*
 * Gives every store's billing the same shape, so callers can refresh purchases, load product
 * details and start purchases the same way; a factory makes one service per store id.
 */
package store

import app.callback.Callback2
import rs.core.event.Signal
import rs.core.task.Task

/**
 * A store's billing: [refresh] asks the store for the user's purchases and tells
 * [onRefreshFinish] whether it could, after which [getPurchase] gives the one found (null when
 * the user bought nothing); [loadSkuDetails] gets the details of the products whose ids were set.
 */
interface BillingService {
    /**
     * Fires after each refresh with whether the store answered.
     */
    val onRefreshFinish: Signal<Boolean>

    /** The details of the products, once loaded. */
    val skuDetailsList: List<Any>?

    fun getPurchase(): Purchase?

    fun refresh(force: Boolean)

    /**
     * Sets which products loadSkuDetails fetches, so it must be called first.
     */
    fun setSkuDetailsIds(ids: List<String>)

    fun loadSkuDetails(force: Boolean): Task

    fun openSubscriptionPage(sku: String)

    /** Asks the user to buy [sku]; [callback] is given whether it was bought. */
    fun purchase(sku: String, callback: Callback2)

    /** Whether the discount the user subscribed with still applies. */
    fun isDiscountStillGranted(): Boolean
}

/** Makes the billing service of a store, by its id ([BillingServiceIds]). */
fun interface BillingServiceFactory {
    /**
     * Maps an id such as "play" to that store's service.
     */
    fun createBillingService(id: String): BillingService
}
