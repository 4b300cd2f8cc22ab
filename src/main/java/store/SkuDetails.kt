package store

import json.JsonUtils
import kotlinx.serialization.json.JsonObject

/** A product as the store lists it. */
class SkuDetails(val sku: String) {
    companion object {
        /** Null when [json] names no product. */
        fun fromJson(json: JsonObject): SkuDetails? = JsonUtils.getString(json, "sku")?.let(::SkuDetails)
    }
}
