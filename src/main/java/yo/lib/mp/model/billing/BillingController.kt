/*
 * Creates and caches one BillingService per store id and feeds that store's purchases and product
 * details into BillingModel. start() sets isStarted, attaches the service for
 * model.selectedServiceId (else the preferred id), then requests purchases and sku details. When
 * licenseManager.toCheckRustorePurchasesInPlay is true, both the play and rustore services are
 * created and queried, and the play purchase takes priority. Otherwise only `service` is used. The
 * onPurchasesUpdated lambda copies a store purchase into the model and sets werePurchasesUpdated.
 * Currency and user-origin changes go through updateService(), which attaches the preferred
 * service only if it is not cached yet.
 */
package yo.lib.mp.model.billing

import nav.DebugFlags
import platform.AppContext
import platform.PlatformType
import logging.Logger
import rs.core.RsError
import rs.core.event.EventDispatcher
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskList
import features.BillingFeatureFlags
import store.BillingService
import store.BillingServiceIds
import store.Purchase
import yo.lib.mp.model.YoModel

/**
 * Coordinates billing services for the model: attaches the service of the selected (else the
 * preferred) store, refreshes the purchases and loads the products' details.
 */
class BillingController {
    /**
     * Looked up on every access rather than stored, so it always reflects the current
     * YoModel.billingModel.
     */
    val model: BillingModel get() = YoModel.billingModel
    /**
     * onStart fires only on a real change, so a second start() does not fire it again, while
     * setting false does fire it.
     */
    var isStarted: Boolean = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            onStart.dispatch()
        }

    /**
     * Resolves the id the same way start() does. checkNotNull throws IllegalStateException when
     * serviceMap has no entry, or a null entry, for that id, so this must not be read before
     * attach() or requestService() has run for it.
     */
    val service: BillingService get() {
        return checkNotNull(serviceMap[model.selectedServiceId ?: findPreferredServiceId()])
    }
    val onStart = EventDispatcher()

    /**
     * Keyed by service id and filled lazily by requestService(). Clearing it makes
     * isServiceAttached() return false.
     */
    private var serviceMap = mutableMapOf<String, BillingService?>()
    /**
     * Shared by start() (a persistent refresh listener in single-store mode) and
     * requestPurchases() (a one-shot listener in dual-store mode).
     */
    private val onPurchasesUpdated: () -> Unit

    
    init {
        onPurchasesUpdated = {
            if (!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
                model.purchase = service.getPurchase()
                model.apply()
            } else {
                // Dual-store checking is only allowed on PLAY_STORE; any other platform throws.
                if (AppContext.platformType != PlatformType.PLAY_STORE) {
                    throw IllegalStateException("Check failed.")
                }
                // The Elvis operator falls back to the rustore purchase only when play has none.
                // Both calls create their service if it is missing, which requires
                // YoModel.billingServiceFactory.
                model.purchase = requestService(BillingServiceIds.play())!!.getPurchase() ?: requestService(BillingServiceIds.rustore())!!.getPurchase()
                model.apply()
            }
            model.werePurchasesUpdated = true
        }    }
    
    /**
     * Builds ids in a fixed order: month, year, lifetime, sale, then the HUAWEI extra. For remote
     * values, null means "use the default" and an empty string means "omit". For example, a null
     * month_sku adds "unlimited_monthly", and a year_sku of "" adds no yearly id.
     */
    private fun collectProductIds(): ArrayList<String> {
        val list = ArrayList<String>()

        val monthSku: String = YoModel.remoteConfig.getString("month_sku") ?: "unlimited_monthly"
        if (monthSku != "") {
            list.add(monthSku)
        }

        var yearSku: String? = YoModel.remoteConfig.getString("year_sku")
        // The test overrides replace the remote value even when it is "", so test builds on these
        // platforms always get a yearly id.
        if (AppContext.platformType == PlatformType.RUSTORE && DebugFlags.isTest) {
            yearSku = BillingModel.TEST_DAY_SUBSCRIPTION_ID
        }
        if (AppContext.platformType == PlatformType.APPBAZAR && DebugFlags.isTest) {
            yearSku = "test_day_16"
        }
        // A missing year_sku is logged as an error and then defaulted, unlike month_sku, which
        // defaults silently.
        if (yearSku == null) {
            Logger.logError(IllegalStateException("yearSku is null"))
            yearSku = "unlimited_yearly"
        }
        if (yearSku != "") {
            list.add(yearSku)
        }

        val unlimitedLifetimeProductId: String? = model.lifetimeSku
        // The lifetime id is added unconditionally: "test_inapp_39" in test builds,
        // UNLIMITED_LIFETIME otherwise.
        list.add(unlimitedLifetimeProductId!!)

        var sale40OffProductId: String? = YoModel.remoteConfig.getString("sale_year_sku")
        if (sale40OffProductId == null) {
            sale40OffProductId = BillingModel.YEARLY_40_OFF
        }
        if (sale40OffProductId != "") {
            list.add(sale40OffProductId)
        }

        if (AppContext.platformType == PlatformType.HUAWEI) {
            list.add(BillingModel.HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID)
        }
        return list
    }

    /**
     * In single-store mode, drops every cached service so the next requestService() creates a
     * fresh one. In dual-store mode, keeps the services and resets the model's purchase state
     * instead.
     */
    private fun detach() {
        if (!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            serviceMap.clear()
        } else {
            model.purchase = null
            model.hasUserTriedIntroductorySubscription = false
            model.werePurchasesUpdated = false
            model.apply()
        }
    }

    /**
     * On PLAY_STORE or BETA, rustore is chosen only when both the licenseManager estimate and the
     * environment report play as blocked. Elsewhere, rustore wins whenever the environment
     * supports it; otherwise huawei on HUAWEI and play on everything else.
     */
    private fun findPreferredServiceId(): String {
        if (AppContext.platformType == PlatformType.PLAY_STORE || AppContext.platformType == PlatformType.BETA) {
            var isRuStore = YoModel.licenseManager.isPlayBillingBlockedEstimation && AppContext.environment.isPlayBlocked()
            return if (isRuStore) BillingServiceIds.rustore() else BillingServiceIds.play()
        }
        if (AppContext.environment.isRuStoreSupported()) return BillingServiceIds.rustore()
        return if (AppContext.platformType == PlatformType.HUAWEI) BillingServiceIds.huawei() else BillingServiceIds.play()
    }

    /**
     * Returns the last matching purchase in the list. Because && binds tighter than ||, the
     * platform condition only limits "unlimited_lifetime": that sku matches on PLAY_STORE or
     * RUSTORE but not on HUAWEI, while any sku containing "monthly" matches on every platform.
     */
    private fun findPurchase(list: MutableList<Purchase>): Purchase? {
        var result: Purchase? = null
        for (purchase in list) {
            val sku = purchase.sku
            val isProduct =
                sku.contains("monthly")
                        || sku.contains("yearly")
                        || sku == "unlimited_lifetime"
                        && (AppContext.platformType == PlatformType.PLAY_STORE
                        || AppContext.platformType == PlatformType.RUSTORE)
                        || sku == BillingModel.TEST_DAY_SUBSCRIPTION_ID
                        || sku == "test_inapp_39"
                        || sku == "test_day_16"
            if (isProduct) {
                result = purchase
            }
        }
        return result
    }

    private fun onPlayCurrencyRubChange(s: String?) {
        rs.core.log("onPlayCurrencyRubChange(), value=" + s + ", preferred serviceId=" + findPreferredServiceId())
        updateService()
    }

    private fun onUserOriginChange() {
        updateService()
    }

    /**
     * Kotlin's getOrPut treats a stored null as absent, so a factory result of null is retried on
     * the next request rather than kept.
     */
    private fun requestService(serviceId: String): BillingService? {
        val billingServiceFactory = YoModel.billingServiceFactory
        if (billingServiceFactory == null) {
            throw IllegalStateException("Required value was null.")
        }
        return serviceMap.getOrPut(serviceId) { billingServiceFactory.createBillingService(serviceId) }
    }

    /**
     * Does nothing while the user has selected a service. Otherwise it attaches the preferred
     * service only when it is not cached, so repeated change events do not re-attach.
     */
    private fun updateService() {
        var serviceId = model.selectedServiceId
        if (serviceId == null) {
            serviceId = findPreferredServiceId()
            if (serviceMap[serviceId] == null) attach(serviceId)
        }
    }

    /**
     * Any current attachment is detached first; in single-store mode this leaves the new service
     * as the only cached one. The service then receives the product ids that its sku details are
     * loaded for.
     */
    fun attach(serviceId: String) {
        if(isServiceAttached()) {
            detach()
        }
        val productIds: ArrayList<String> = collectProductIds()
        requestService(serviceId)!!.setSkuDetailsIds(productIds)
    }

    fun isDiscountStillGranted(): Boolean {
        return service.isDiscountStillGranted()
    }

    fun openSubscriptionPage(subscription: Purchase) {
        service.openSubscriptionPage(subscription.sku)
    }

    /** Starts buying [sku] in the store; its answer is handed on to refresh the purchases. */
    fun purchase(sku: String) {
        service.purchase(sku, BillingResultAdapter(false, service))
    }

    fun requestPurchases(update: Boolean) {
        // With the billing feature disabled, purchases are never requested and no listener is
        // registered.
        if (!BillingFeatureFlags.isEnabled()) {
            return
        }

        if(!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            // This one-shot listener only logs a severe message when the refresh reports failure;
            // updating the model is left to the persistent listener added in start().
            val result: (Boolean) -> Unit = { success ->
                val loaderFinish: (List<Purchase>?, RsError?) -> Unit = { _, error ->
                    if (error != null) {
                        severe("Purchases load error: " + error.message)
                    }
                }
                loaderFinish(null, if (success) null else RsError("error", "purchases not refreshed"))
            }
            service.onRefreshFinish.once(result)
            // Passes werePurchasesUpdated as `refresh`, so an unforced request is skipped once
            // purchases have been loaded.
            handleRequestPurchases(update, service, model.werePurchasesUpdated)
        } else if (AppContext.platformType == PlatformType.PLAY_STORE) {
            val play = requestService(BillingServiceIds.play())!!
            val rustore = requestService(BillingServiceIds.rustore())!!
            // Only rustore's finish is observed; onPurchasesUpdated() then reads the purchases of
            // both services.
            rustore.onRefreshFinish.once { onPurchasesUpdated() }
            play.refresh(update)
            rustore.refresh(update)
        } else {
            throw IllegalStateException("Check failed.")
        }
    }

    /**
     * The callback receives a TaskList holding the loadSkuDetails tasks. In dual-store mode both
     * steps share one list and only the second step invokes the callback, so it receives both
     * stores' tasks.
     */
    fun requestSkuDetailsTask(force: Boolean, callback: (Task2) -> Unit) {
        if(!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            skuDetailsTaskStep(service.skuDetailsList != null, service, this, TaskList(), callback, force)
        } else {
            val list = TaskList()

            val play = requestService(BillingServiceIds.play())!!
            val rustore = requestService(BillingServiceIds.rustore())!!

            skuDetailsTaskStep(play.skuDetailsList != null, play, this, list, {}, force)
            skuDetailsTaskStep(rustore.skuDetailsList != null, rustore, this, list, callback, force)
        }
    }

    /**
     * True as soon as any service is cached, including ones created by requestService() outside
     * attach().
     */
    fun isServiceAttached(): Boolean {
        return serviceMap.isNotEmpty()
    }

    fun start() {
        // Set first so onStart listeners fire before attach.
        isStarted = true
        var serviceId = model.selectedServiceId
        if (serviceId == null) {
            serviceId = findPreferredServiceId()
        }
        attach(serviceId)
        // In dual-store mode, attach() may have created only rustore, so the play service is
        // created here as well.
        if(YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            requestService(BillingServiceIds.play())
        } else {
            val listener: (Boolean) -> Unit = { success: Boolean ->
                if (success) {
                    onPurchasesUpdated()
                }
            }
            // Added with add() rather than once(), so every successful refresh of this service
            // updates the model.
            service.onRefreshFinish.add(listener)
        }
        this.requestPurchases(false)
        // The returned task list is started immediately.
        this.requestSkuDetailsTask(false, object :
            (Task2) -> Unit {
            override fun invoke(task: Task2) {
                task.start()
            }
        })
    }

    companion object {
        @JvmStatic
        fun handleRequestPurchases(
            force: Boolean,
            service: BillingService?,
            refresh: Boolean
        ) {
            // `refresh` means purchases were already loaded. With force=false and refresh=true
            // this returns without refreshing; with force=true it always refreshes. A null service
            // throws.
            if (!force && refresh)
                return
            service!!.refresh(force)
        }

        private fun skuDetailsTaskStep(
            skuDetailsLoaded: Boolean,
            service: BillingService,
            controller: BillingController,
            list: TaskList,
            listener: (Task2) -> Unit,
            force: Boolean
        ) {
            // Details are (re)loaded only when absent or when forced. The step always invokes the
            // listener, even with an empty list.
            if (!skuDetailsLoaded || force) {
                service.setSkuDetailsIds(controller.collectProductIds())
                list.add(service.loadSkuDetails(skuDetailsLoaded))
            }
            listener.invoke(list)
        }
    }
}
