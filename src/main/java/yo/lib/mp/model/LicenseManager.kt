/*
 * Tracks whether the user is unlimited. That starts false, so the user counts as free until the
 * first updateUnlimited. The billing switches and the discount are read from the remote config on
 * each access.
 */
package yo.lib.mp.model

import platform.AppContext
import rs.core.p

/**
 * The user's licence. It is free unless unlimited, which only a purchase recorded in the billing
 * model (a store subscription, or a licence key) makes it; the billing model calls
 * [updateUnlimited] on each change. The billing flags and the discount come from the remote config.
 */
class LicenseManager {
    private var isUnlimited = false

    /**
     * Not stored apart: it flips as soon as updateUnlimited changes isUnlimited.
     */
    fun isFree(): Boolean = !isUnlimited

    /**
     * Unlimited when either a subscription or a licence key coupon is present; the early return
     * means the log line marks only real changes.
     */
    fun updateUnlimited() {
        val billing = YoModel.billingModel
        val value = billing.isUnlimitedSubscribed || billing.licenseKeyCoupon != null
        if (value == isUnlimited) return
        isUnlimited = value
        p("LicenseManager", "unlimited=$value")
    }

    /** Unlimited for a while, given to users in Russia, where Play can't take their payment. */
    fun isTemporaryUnlimitedUnableToPayRu(): Boolean =
        YoModel.billingModel.isTemporaryUnlimitedUser && AppContext.environment.isPlayBlocked()

    /** Whether purchases are looked for in both Play and RuStore. */
    val toCheckRustorePurchasesInPlay: Boolean
        get() = YoModel.remoteConfig.getBoolean("check_rustore_purchases_in_play")

    /** Whether Play billing is taken to be blocked for the user. */
    val isPlayBillingBlockedEstimation: Boolean
        get() = YoModel.remoteConfig.getBoolean("play_billing_blocked")

    /** The discount on the yearly subscription, %, or 0. */
    val discountPercent: Int
        get() = YoModel.remoteConfig.getLongParameter("discount_percent").toInt()

    /** The product id of the discounted yearly subscription, when the remote config names one. */
    val yearDiscountId: String?
        get() = YoModel.remoteConfig.getString("year_discount_sku")
}
