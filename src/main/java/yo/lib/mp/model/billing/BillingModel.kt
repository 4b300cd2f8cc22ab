/*
 * Holds the billing state (current purchase, coupons, temporary unlock, selected service) and
 * persists it through BillingOptions and YoModel.options. The setters for purchase,
 * isTemporaryUnlocked and licenseKeyCoupon ignore unchanged values. Otherwise they mark the model
 * invalid, save it via apply(), let licenseManager recompute, and dispatch onSubscriptionChange.
 * isSubscriptionChangePending stays set until applyPendingSubscriptionChange(). readJson/writeJson
 * map the fields to JSON keys, and the sku getters choose product ids from remote config,
 * platform, test flag and discount.
 */
package yo.lib.mp.model.billing

import nav.DebugFlags
import platform.AppContext
import platform.PlatformType
import json.JsonUtils
import logging.Logger
import rs.core.event.EventDispatcher
import store.BillingServiceIds
import store.Purchase
import store.SkuDetails
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.BillingOptions
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class BillingModel {
    var selectedServiceId:String? = null

    private var _purchase:Purchase? = null
        var purchase: Purchase?
            get() = _purchase
            set(value) {
                // Two purchases count as equal when their skus match, so a new purchase with the
                // same sku but a different purchaseId is ignored.
                if (_purchase == null && value == null || value != null && _purchase != null && (_purchase as Purchase).sku == value.sku) {
                    return
                }
                // Dummy purchase ids are rejected and the previous value is kept.
                if (value != null && isDummyPurchase(value.purchaseId)) {
                    return
                }
                _purchase = value
                this.invalidate()
                this.apply()
                updateUnlimitedSubscribed()
                // Pending is set both when a purchase appears and when it is cleared.
                isSubscriptionChangePending = true
                onSubscriptionChange.dispatch()
            }

    var hasUserTriedIntroductorySubscription = false

    @JvmField
    var werePurchasesUpdated = false

    private var _isTemporaryUnlocked = false
    var isTemporaryUnlocked:Boolean
        get() = _isTemporaryUnlocked
        set(value) {
            if (_isTemporaryUnlocked == value) return
            _isTemporaryUnlocked = value
            // Only turning the unlock on marks a pending change; turning it off still saves and
            // notifies.
            if (value) {
                isSubscriptionChangePending = true
            }
            invalidate()
            apply()
            YoModel.licenseManager.updateUnlimited()
            onSubscriptionChange.dispatch()
    }

    var isUnlimitedSubscribed = false

    /**
     * True only for a temporary unlock without a purchase and without a license key coupon.
     */
    val isTemporaryUnlimitedUser: Boolean get() = _isTemporaryUnlocked && !isUnlimitedSubscribed && licenseKeyCoupon == null

    var coupon: String? = null

    private var _licenseKeyCoupon: String? = null

    /**
     * License key coupon.
     * Produces [onSubscriptionChange] event.
     */
    var licenseKeyCoupon: String?
        get() = _licenseKeyCoupon
        set(value) {
            if (_licenseKeyCoupon == value) return
            _licenseKeyCoupon = value
            if (value != null) {
                isSubscriptionChangePending = true
            }
            invalidate()
            apply()
            YoModel.licenseManager.updateUnlimited()
            onSubscriptionChange.dispatch()
        }

    /**
     * Set when the subscription state changes, cleared by [applyPendingSubscriptionChange].
     */
    var isSubscriptionChangePending: Boolean = false
        private set

    var onSubscriptionChange = EventDispatcher()

    /**
     * Filled only by readJson(); the public skuDetailsList reads from the attached service
     * instead.
     */
    private var storedSkuDetailsList: List<Any>? = emptyList()

    private var isInvalid = false

    private fun invalidate() {
        isInvalid = true
    }

    /**
     * Any non-null purchase counts as subscribed; licenseManager is notified only when the flag
     * flips.
     */
    private fun updateUnlimitedSubscribed() {
        val isSubscribed = purchase != null
        if (isUnlimitedSubscribed == isSubscribed) return
        isUnlimitedSubscribed = isSubscribed
        YoModel.licenseManager.updateUnlimited()
    }

    fun apply() {
        // Nothing is saved until invalidate() has been called at least once.
        if (!isInvalid) {
            return
        }
        BillingOptions.invalidate()
        YoModel.options.save()
    }

    /**
     * Throws when no change is pending, so callers must check isSubscriptionChangePending first.
     */
    fun applyPendingSubscriptionChange() {
        if (!isSubscriptionChangePending) {
            throw IllegalStateException("isSubscriptionChangePending is false")
        }
        isSubscriptionChangePending = false
        invalidate()
        apply()
    }

    val lifetimeSku: String get() = if (DebugFlags.isTest) "test_inapp_39" else UNLIMITED_LIFETIME
    val monthlySku: String get() = YoModel.remoteConfig.getString("month_sku") ?: UNLIMITED_MONTHLY

    /**
     * The promo coupon overrides everything else. Otherwise, with a zero discount the remote, test
     * or default id is returned. With any other discount, yearDiscountId is returned, or
     * YEARLY_40_OFF when that is null; for example, a discount of 30 with yearDiscountId null
     * gives "yearly_40_off".
     */
    val yearlySku: String get() {
        val useGeneralCoupon = coupon == HUAWEI_PROMO_40_OFF_FIRST_YEAR_COUPON
        val xYoRuHuaweiGeneralPromoSub = if (DebugFlags.isTest) YEARLY_40_OFF else HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID
        if (useGeneralCoupon) return xYoRuHuaweiGeneralPromoSub
        var result = YoModel.remoteConfig.getString("year_sku")
        if (AppContext.platformType == PlatformType.RUSTORE && DebugFlags.isTest) {
            result = TEST_DAY_SUBSCRIPTION_ID
        }
        if (AppContext.platformType == PlatformType.APPBAZAR && DebugFlags.isTest) {
            result = "test_day_16"
        }
        if (result == null) {
            result = UNLIMITED_YEARLY
        }

        val discount = YoModel.licenseManager.discountPercent
        val yearDiscountId = YoModel.licenseManager.yearDiscountId

        return if (discount == 0) result else yearDiscountId ?: YEARLY_40_OFF
    }

    /**
     * Goes through billingController.service, so this throws when no service is attached for the
     * resolved id.
     */
    val skuDetailsList: List<Any>?
        get() = YoModel.billingController.service.skuDetailsList

    fun readJson(o: JsonObject) {
        isSubscriptionChangePending = JsonUtils.getBoolean(o, "changePending", false)
        _isTemporaryUnlocked = JsonUtils.getBoolean(o, "unlockedForPeople", false)
        var tmpLicenseKeyCoupon = JsonUtils.getString(o, "licenseKeyCoupon")
        // A stored coupon that does not match the license key pattern is dropped and the current
        // value kept.
        if (isLicenseKeyCoupon(tmpLicenseKeyCoupon)) {
            _licenseKeyCoupon = tmpLicenseKeyCoupon
        }
        hasUserTriedIntroductorySubscription = JsonUtils.getBoolean(o, "hasUserTriedIntroductorySubscription", false)
        selectedServiceId = JsonUtils.getString(o, "selectedServiceId")
        val mSubscriptionO = JsonUtils.getObject(o, "subscription")
        val mServiceId = JsonUtils.getString(mSubscriptionO, "serviceId")
        var jsonPurchase = JsonUtils.getObject(mSubscriptionO, "purchase")

        // Applies to non-RUSTORE/APPBAZAR platforms when the stored service is play, huawei or
        // unspecified and the purchase has no signature. In that case readJson logs the error and
        // returns early, leaving the purchase, isUnlimitedSubscribed and the stored sku details as
        // they were.
        val check =
            jsonPurchase != null
                    && AppContext.platformType != PlatformType.RUSTORE
                    && AppContext.platformType != PlatformType.APPBAZAR
                    && (
                        mServiceId == null
                        || mServiceId == BillingServiceIds.play()
                        || mServiceId == BillingServiceIds.huawei()
                    )
                    && JsonUtils.getString(mSubscriptionO, "signature") == null

        if (check) {
            Logger.logError(IllegalStateException("Purchase signature is null"))
            return
        }
        _purchase = null
        if (jsonPurchase != null) {
            val mPurchase = Purchase()
            // Purchase.readJson receives the whole object o, not mSubscriptionO.
            mPurchase.readJson(o)
            if (!isDummyPurchase(mPurchase.purchaseId)) {
                _purchase = mPurchase
            }
        }
        isUnlimitedSubscribed = purchase != null
        val mJsonProductArray = JsonUtils.getArray(o, "products")
        val mSkuDetailsList = mutableListOf<Any>()
        if (mJsonProductArray != null) {
            for (mJsonProductObject in mJsonProductArray) {
                // Entries that SkuDetails.fromJson rejects are skipped; a non-object entry throws
                // ClassCastException.
                val skuDetails = SkuDetails.fromJson(mJsonProductObject as JsonObject) ?: continue
                mSkuDetailsList.add(skuDetails)
            }
        }
        storedSkuDetailsList = mSkuDetailsList
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {

        JsonUtils.putBoolean(parent, "changePending", isSubscriptionChangePending)
        JsonUtils.putBoolean(parent, "unlockedForPeople", _isTemporaryUnlocked)
        JsonUtils.putString(parent, "licenseKeyCoupon", _licenseKeyCoupon)
        JsonUtils.putBoolean(parent, "hasUserTriedIntroductorySubscription", hasUserTriedIntroductorySubscription)
        JsonUtils.putString(parent, "selectedServiceId", selectedServiceId)
        // The purchase writes its own keys into the same parent map; with no purchase, nothing is
        // written for it.
        purchase?.writeJson(parent)
        val isAttached = YoModel.billingController.isServiceAttached()
        // Products are written only while a service is attached, so otherwise the "products" key
        // is absent.
        if (isAttached) {
            JsonUtils.putArray(parent, "products", JsonArray(YoModel.billingController.service.skuDetailsList.orEmpty().map { (it as SkuDetails).toJson() }))
        }
    }

    companion object {

        /**
         * matches() requires the whole string to fit: five hyphen-separated groups of four hex
         * digits in any case, with optional surrounding whitespace. Null returns false.
         */
        fun isLicenseKeyCoupon(couponId: String?): Boolean {
            if (couponId == null) return false
            return LICENSE_KEY_REGEXP.matches(couponId)
        }

        private val LICENSE_KEY_REGEXP = Regex("\\s*[a-f\\d]{4}-[a-f\\d]{4}-[a-f\\d]{4}-[a-f\\d]{4}-[a-f\\d]{4}\\s*", RegexOption.IGNORE_CASE)

        const val PAR_DUMMY_RUSTORE_PURCHASE_ID: String = "c40c5697-12f5-434a-9fbb-04d875a63e92"

        const val PAR_DUMMY_RUSTORE_PURCHASE_2_ID: String = "304a6bf1-e9c8-48f3-ad96-40bdce694aa1"

        const val PAR_DUMMY_RUSTORE_PURCHASE_3_ID: String = "d306f463-2786-4210-bd68-bae476a247f3"

        const val TEST_DAY_SUBSCRIPTION_ID: String = "test_day_2"
        const val YEARLY_40_OFF: String = "yearly_40_off"

        /**
         * Used both in test and production
         */
        const val HUAWEI_PROMO_40_OFF_FIRST_YEAR_COUPON: String = "yo2021"

        /**
         * Huawei subscription id
         */
        const val HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID: String = "one_year_40_off"

        /**
         * A null id returns false.
         */
        fun isDummyPurchase(purchaseId: String?): Boolean {
            return (
                purchaseId == PAR_DUMMY_RUSTORE_PURCHASE_ID
                    || purchaseId == PAR_DUMMY_RUSTORE_PURCHASE_2_ID
                    || purchaseId == PAR_DUMMY_RUSTORE_PURCHASE_3_ID
                    || purchaseId == "11fa8ef3-6a19-4ea8-a3f2-a3e3372080ae"
                    || purchaseId == "90511dd3-2fb3-44c1-a600-35742b435d69"
                    || purchaseId == "6470f17d-91b7-48bd-ad7a-0cab97303a72"
                )
        }

        const val UNLIMITED_MONTHLY = "unlimited_monthly"

        const val UNLIMITED_YEARLY = "unlimited_yearly"
        const val UNLIMITED_LIFETIME = "unlimited_lifetime"
    }
}
