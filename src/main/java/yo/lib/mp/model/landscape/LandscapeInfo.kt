/*
 * Holds one landscape's data in two groups. The custom JSON changes only through setCustomJson,
 * which fires onChange. The user's state is plain fields that readState and writeState move to and
 * from JSON. Setting the fields saves nothing: apply hands the info to the collection, which
 * writes writeState's output to the options.
 */
package yo.lib.mp.model.landscape

import json.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import rs.core.event.Signal

/**
 * What is known of a landscape: its [id] (e.g. "org.example.village"), the folder of its files,
 * its [manifest], and its custom JSON, the options set for it (e.g. "show_foreground");
 * [onChange] tells when they change. The user's state of it (told of it, its trial, the view's
 * transform in each orientation) is kept by [LandscapeInfoCollection] once [apply]ed.
 */
class LandscapeInfo(val id: String) {
    val onChange = Signal<LandscapeInfoDelta>()

    /**
     * Starts as an empty manifest.
     */
    var manifest = LandscapeManifest()

    /**
     * Null until set; the getters then return null or their defaults.
     */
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
        // Fires on every set, even when the JSON is the same.
        onChange.dispatch(LandscapeInfoDelta(this).apply { customJson = true })
    }

    /** The custom JSON's value of [key], or null. */
    fun getJson(key: String): JsonElement? = customJson?.get(key)

    /** Sets the custom JSON's [key] to [value], or with null removes it. */
    fun setAttribute(key: String, value: JsonElement?) {
        // The map is a copy, since JsonObject is read-only; LinkedHashMap keeps the keys in their
        // order, with a new key last.
        val map = LinkedHashMap(customJson ?: emptyMap())
        if (value == null) map.remove(key) else map[key] = value
        // Going through setCustomJson means that removing a key that was absent still fires
        // onChange.
        setCustomJson(JsonObject(map))
    }

    /** The custom JSON's boolean [key], false when not set. */
    fun getBoolean(key: String): Boolean = JsonUtils.getBoolean(customJson, key, false)

    /** Whether the user was told of this landscape. */
    var isNotified = false

    /** The days of trial left, from [trialTimestamp] on. */
    var trialDaysCounter = 0

    var trialTimestamp = 0L

    /** Whether the trial was a reward (for watching an ad). */
    var isRewardedTrial = false

    /**
     * Index 0 is orientation 1 (portrait) and index 1 is orientation 2; any other orientation
     * throws ArrayIndexOutOfBoundsException.
     */
    private val orientationInfos = arrayOf(OrientationInfo(), OrientationInfo())

    /** The user's view of the landscape in [orientation], 1 portrait or 2 landscape. */
    fun getOrientationInfo(orientation: Int): OrientationInfo = orientationInfos[orientation - 1]

    /** Keeps the user's state of the landscape. */
    fun apply() = LandscapeInfoCollection.save(this)

    /**
     * Missing keys fall back to their defaults, and a missing transform resets that orientation to
     * null.
     */
    internal fun readState(json: JsonObject) {
        isNotified = JsonUtils.getBoolean(json, "notified", false)
        trialDaysCounter = JsonUtils.getInt(json, "trialDaysCounter", 0)
        trialTimestamp = JsonUtils.getLong(json, "trialTimestamp", 0L)
        isRewardedTrial = JsonUtils.getBoolean(json, "rewardedTrial", false)
        // Orientation 1 reads "transform1" and orientation 2 reads "transform2".
        orientationInfos.forEachIndexed { i, info ->
            info.transform = JsonUtils.getArray(json, "transform${i + 1}")?.map { it.jsonPrimitive.float }?.toFloatArray()
        }
    }

    /**
     * A null transform is left out, so reading the JSON back gives null again; the other fields
     * are always written.
     */
    internal fun writeState(): JsonObject = buildJsonObject {
        put("notified", isNotified)
        put("trialDaysCounter", trialDaysCounter)
        put("trialTimestamp", trialTimestamp)
        put("rewardedTrial", isRewardedTrial)
        orientationInfos.forEachIndexed { i, info ->
            info.transform?.let { transform -> put("transform${i + 1}", JsonArray(transform.map { JsonPrimitive(it) })) }
        }
    }

    /** The view's transform the user set in one orientation (an affine matrix), null for the default. */
    class OrientationInfo {
        @JvmField
        var transform: FloatArray? = null
    }

    companion object {
        /** Whether [id] names a landscape of the user's on this device (a path or a file or content URI). */
        @JvmStatic
        fun isLocal(id: String): Boolean = id.startsWith("/") || id.startsWith("file://") || id.startsWith("content://")

        /** [id] in one spelling: a local file's "file://" URI as its path. */
        @JvmStatic
        fun normalizeId(id: String): String = id.removePrefix("file://")
    }

    /** Set when the landscape was edited: the window reloads it when it next applies it, and clears this. */
    var isReloadPending = false
}
