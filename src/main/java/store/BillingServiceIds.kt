/*
 * Names the stores' billing services by fixed string ids.
 */
package store

/** The ids of the stores' billing services. */
object BillingServiceIds {
    fun play(): String = "play"

    fun rustore(): String = "rustore"

    fun huawei(): String = "huawei"
}
