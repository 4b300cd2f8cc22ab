package yo.lib.mp.model.landscape

import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.Signal

/**
 * What is known of a landscape: its [id] (e.g. "org.example.village"), the folder of its files,
 * its [manifest], and its custom JSON, the options set for it (e.g. "show_foreground");
 * [onChange] tells when they change.
 */
class LandscapeInfo(val id: String) {
    val onChange = Signal<LandscapeInfoDelta>()

    var manifest = LandscapeManifest()

    private var customJson: JsonObject? = null

    /** The last part of the id: "village" for "org.example.village". */
    val shortId: String
        get() = id.substringAfterLast('.')

    /** The folder of the landscape's files in the assets. */
    val dirPath: String
        get() = "landscape/$shortId"

    fun getCustomJson(): JsonObject? = customJson

    fun setCustomJson(json: JsonObject?) {
        customJson = json
        onChange.dispatch(LandscapeInfoDelta(this).apply { customJson = true })
    }

    /** The custom JSON's value of [key], or null. */
    fun getJson(key: String): JsonElement? = customJson?.get(key)

    /** Sets the custom JSON's [key] to [value], or with null removes it. */
    fun setAttribute(key: String, value: JsonElement?) {
        val map = LinkedHashMap(customJson ?: emptyMap())
        if (value == null) map.remove(key) else map[key] = value
        setCustomJson(JsonObject(map))
    }

    /** The custom JSON's boolean [key], false when not set. */
    fun getBoolean(key: String): Boolean = JsonUtils.getBoolean(customJson, key, false)
}
