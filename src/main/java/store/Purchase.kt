/*
 * Holds one store purchase and moves it in and out of a parent JSON object under its
 * "subscription" key, with the product fields nested one level deeper.
 */
package store

import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A purchase the user made in a store: the product ([sku]), the store's id of the purchase, the
 * billing service it was made through and the store's signature of it. In JSON it is the
 * "subscription" of its parent: `{"serviceId", "signature", "purchase": {"sku", "purchaseId"}}`.
 */
class Purchase(
    var sku: String = "",
    var purchaseId: String? = null,
    var serviceId: String? = null,
    var signature: String? = null,
) {
    fun readJson(parent: JsonObject) {
        val subscription = JsonUtils.getObject(parent, "subscription")
        val purchase = JsonUtils.getObject(subscription, "purchase")
        // A missing sku becomes the empty string; the other fields become null.
        sku = JsonUtils.getString(purchase, "sku") ?: ""
        purchaseId = JsonUtils.getString(purchase, "purchaseId")
        serviceId = JsonUtils.getString(subscription, "serviceId")
        signature = JsonUtils.getString(subscription, "signature")
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        // Linked maps keep keys in insertion order, so the output lists sku before purchaseId, and
        // serviceId before signature.
        val purchase = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(purchase, "sku", sku)
        JsonUtils.putString(purchase, "purchaseId", purchaseId)
        val subscription = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(subscription, "serviceId", serviceId)
        JsonUtils.putString(subscription, "signature", signature)
        JsonUtils.putObject(subscription, "purchase", JsonObject(purchase))
        // The purchase object sits inside subscription, mirroring the path that readJson follows.
        JsonUtils.putObject(parent, "subscription", JsonObject(subscription))
    }
}
