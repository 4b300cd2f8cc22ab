/*
 * Every getter goes through getElement, which returns null unless the container is a JsonObject
 * holding the key. primitive keeps only JsonPrimitive values, and the kotlinx OrNull conversions
 * turn unreadable content into null, which the getter replaces with its default. A missing key, a
 * JsonNull, an array or a wrongly typed value all end in the same default, so lookups can be
 * chained without null checks. The put helpers write into a caller's map and replace any earlier
 * value under the key.
 */
package json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Reads and writes the fields of JSON objects. A getter takes any element (or null) and gives its
 * default when the element is not an object or the key is missing or of another kind; numbers and
 * booleans are also read from strings ("51.75", "true"), as the app writes them. Writers put into a
 * map that becomes a JsonObject; a null string is left out.
 */
object JsonUtils {

    /**
     * Malformed text throws kotlinx's SerializationException; parseJson makes the same call.
     */
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    fun parseJson(text: String): JsonElement = parse(text)

    /**
     * Throws IllegalArgumentException when the text parses but its top level is not an object,
     * such as "[1]".
     */
    fun parseObject(text: String): JsonObject = parse(text).jsonObject

    /**
     * Compact JSON with no extra whitespace, such as {"a":1}.
     */
    fun toJsonString(json: JsonObject): String = json.toString()

    /**
     * A null, array or primitive container gives null instead of throwing, so
     * getElement(getObject(root, "a"), "b") is null when "a" is missing. findElement is the same
     * lookup.
     */
    fun getElement(json: JsonElement?, key: String): JsonElement? = (json as? JsonObject)?.get(key)

    fun findElement(json: JsonElement?, key: String): JsonElement? = getElement(json, key)

    /**
     * A JsonNull or any other non-object value under the key also gives null.
     */
    fun getObject(json: JsonElement?, key: String): JsonObject? = getElement(json, key) as? JsonObject

    fun getArray(json: JsonElement?, key: String): JsonArray? = getElement(json, key) as? JsonArray

    /**
     * JsonNull counts as a JsonPrimitive in kotlinx, so it gets through here and the converters
     * map it to null.
     */
    private fun primitive(json: JsonElement?, key: String): JsonPrimitive? = getElement(json, key) as? JsonPrimitive

    /**
     * Numbers and booleans come back as their text, so 12 gives "12" and true gives "true";
     * JsonNull gives null.
     */
    fun getString(json: JsonElement?, key: String): String? = primitive(json, key)?.contentOrNull

    fun getBoolean(json: JsonElement?, key: String, default: Boolean): Boolean =
        primitive(json, key)?.booleanOrNull ?: default

    /**
     * A value with a fraction or outside Int range, such as "51.75" or 3000000000, fails the
     * conversion and gives default.
     */
    fun getInt(json: JsonElement?, key: String, default: Int): Int = primitive(json, key)?.intOrNull ?: default

    /**
     * Reads values beyond Int range, such as 3000000000, which getInt turns into its default.
     */
    fun getLong(json: JsonElement?, key: String, default: Long): Long = primitive(json, key)?.longOrNull ?: default

    /** NaN when missing. */
    fun getFloat(json: JsonElement?, key: String): Float = primitive(json, key)?.floatOrNull ?: Float.NaN

    /** NaN when missing. */
    fun getDouble(json: JsonElement?, key: String): Double = primitive(json, key)?.doubleOrNull ?: Double.NaN

    /**
     * A null value writes nothing and leaves any earlier entry under the key in place.
     */
    fun putString(map: MutableMap<in String, in JsonElement>, key: String, value: String?) {
        if (value != null) map[key] = JsonPrimitive(value)
    }

    fun putInt(map: MutableMap<in String, in JsonElement>, key: String, value: Int) {
        map[key] = JsonPrimitive(value)
    }

    /**
     * Stores the float as it is, NaN and infinities included; only the four-argument form
     * substitutes NaN.
     */
    fun putFloat(map: MutableMap<in String, in JsonElement>, key: String, value: Float) {
        map[key] = JsonPrimitive(value)
    }

    /** Writes [fallback] in place of a NaN [value], which JSON cannot hold. */
    fun putFloat(map: MutableMap<in String, in JsonElement>, key: String, value: Float, fallback: Float) {
        // For example NaN with fallback 0 stores 0, while infinity is still stored unchanged.
        putFloat(map, key, if (value.isNaN()) fallback else value)
    }

    fun putBoolean(map: MutableMap<in String, in JsonElement>, key: String, value: Boolean) {
        map[key] = JsonPrimitive(value)
    }

    /** Leaves the key out when [value] is [default], which the matching getBoolean gives back. */
    fun putBoolean(map: MutableMap<in String, in JsonElement>, key: String, value: Boolean, default: Boolean) {
        // Writer and reader must use the same default: written with default true, a true value is
        // left out, so getBoolean with default false would read false.
        if (value != default) putBoolean(map, key, value)
    }

    fun putArray(map: MutableMap<in String, in JsonElement>, key: String, value: JsonArray) {
        map[key] = value
    }

    fun putObject(map: MutableMap<in String, in JsonElement>, key: String, value: JsonObject) {
        map[key] = value
    }
}
