/*
 * Holds radar frame times read from JSON: parseJson builds an instance only when "updated" and
 * "available" are present, with "current" defaulting to -1, and getCurrent maps that index into
 * the list of times.
 */
package yo.lib.mp.model.radar

import json.JsonElements
import json.JsonUtils
import kotlinx.serialization.json.JsonElement

class TimesData {
    lateinit var updated: String
    @JvmField
    var current: Int = -1
    lateinit var available: List<String>

    fun getCurrent(): String? {
        val list = available
        val size = list.size
        // Any index outside the list gives null, e.g. current -1, or current 3 with three entries.
        if (current in 0..<size) return list[current] else return null
    }

    companion object {
        fun parseJson(json: JsonElement): TimesData? {
            val updated = JsonUtils.getString(json, "updated") ?: return null
            val current = JsonUtils.getInt(json, "current", -1)
            val available = JsonUtils.getArray(json, "available")
            if (available == null) {
                return null
            }
            val items = available.map { JsonElements.asPrimitive(it).content() }
            val result = TimesData()
            result.updated = updated
            result.current = current
            result.available = items
            return result
        }
    }
}
