/*
 * Reads the "billing_enabled" key from the model's remote config anew on each call.
 */
package features

import yo.lib.mp.model.YoModel

/** Whether the app sells anything: purchases are asked for only then. */
object BillingFeatureFlags {
    fun isEnabled(): Boolean = YoModel.remoteConfig.getBoolean("billing_enabled")
}
