/*
 * Parses the regions array of a texture atlas JSON object into Region objects, indexed by
 * position. Each region reads its fields lazily through JsonUtils.getString and caches each
 * result, null included, by field name. Releasing the source or the cache frees memory once the
 * fields are no longer needed.
 */
package atlasdata

import json.JsonUtils
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** A texture atlas description: the named rectangles of one texture. */
class AtlasData(json: JsonObject) {
    /**
     * getValue throws if the JSON has no regions key, and jsonObject throws for any element that
     * is not an object.
     */
    private val regions = json.getValue("regions").jsonArray.map { Region(it.jsonObject) }

    val count: Int
        get() = regions.size

    /**
     * i runs from 0 until count.
     */
    fun regionAt(i: Int): Region = regions[i]

    /**
     * A named rectangle. Each field is read from the source as text on first use and kept; once
     * the source and the kept fields are released, the fields read null.
     */
    class Region(private var source: JsonObject?) {
        private val cache = HashMap<String, String?>()

        val x: String?
            get() = field("x")
        val y: String?
            get() = field("y")
        val width: String?
            get() = field("width")
        val height: String?
            get() = field("height")

        /**
         * Unlike the other fields, name throws when the field is absent.
         */
        fun name(): String = checkNotNull(field("name"))

        fun releaseSource() {
            // Fields already cached keep their values; only the first reads after this go without
            // the source.
            source = null
        }

        fun releaseCache() {
            cache.clear()
        }

        private fun field(key: String): String? {
            // Uses containsKey rather than a null check, so a missing field is looked up once and
            // its null is cached too.
            if (key !in cache) cache[key] = JsonUtils.getString(source, key)
            return cache[key]
        }
    }
}
