/*
 * Converts a product to and from a JSON object that holds only its "sku" string. fromJson gives
 * null when JsonUtils finds no string under "sku".
 */
package store

import json.JsonUtils
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A product as the store lists it. */
class SkuDetails(val sku: String) {
    fun toJson(): JsonObject = JsonObject(mapOf("sku" to JsonPrimitive(sku)))

    companion object {
        /** Null when [json] names no product. */
        fun fromJson(json: JsonObject): SkuDetails? = JsonUtils.getString(json, "sku")?.let(::SkuDetails)
    }
}
