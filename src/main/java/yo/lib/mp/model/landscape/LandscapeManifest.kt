/*
 * Parses the manifest's JSON once, in the constructor, into read-only values. A missing key gives
 * its default, while a malformed entry throws.
 */
package yo.lib.mp.model.landscape

import geom.Vec2
import json.JsonUtils
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import yo.lib.mp.model.landscape.ui.LandscapeAction

/**
 * A landscape's manifest, `manifest.json` in its folder:
 * `{"actions": [{"id": ...}], "orientations": {"1": {"pivot": [x, y], "undisclosedSize": [w, h]}}}`,
 * orientation 1 being portrait and 2 landscape, sizes in landscape units. Both keys are optional.
 */
class LandscapeManifest(json: JsonObject? = null) {
    /** What the landscape's view shows in an orientation: its centre and its size. */
    class OrientationInfo(val pivot: Vec2, val undisclosedSize: Size)

    class Size(val width: Float, val height: Float)

    /**
     * Null, not empty, when the manifest has no "actions".
     */
    val actions: Array<LandscapeAction>? = JsonUtils.getArray(json, "actions")?.map {
        /**
         * An action without an "id" throws IllegalStateException, which fails the whole manifest.
         */
        LandscapeAction(checkNotNull(JsonUtils.getString(it, "id")))
    }?.toTypedArray()

    /**
     * For callers that need the actions; it throws IllegalStateException with "manifest has no
     * actions" when the key is absent.
     */
    val requireActions: Array<LandscapeAction>
        get() = checkNotNull(actions) { "manifest has no actions" }

    /**
     * An orientation missing "pivot" or "undisclosedSize" throws NoSuchElementException, and each
     * array needs at least two numbers.
     */
    private val orientations = JsonUtils.getObject(json, "orientations")?.mapValues { (_, value) ->
        val pivot = value.jsonObject.getValue("pivot").jsonArray
        val size = value.jsonObject.getValue("undisclosedSize").jsonArray
        OrientationInfo(
            Vec2(pivot[0].jsonPrimitive.float, pivot[1].jsonPrimitive.float),
            Size(size[0].jsonPrimitive.float, size[1].jsonPrimitive.float),
        )
    } ?: emptyMap()

    /**
     * The keys are the orientation numbers as strings, so 2 looks up "2"; an orientation that is
     * not listed gives null.
     */
    fun getOrientationInfo(orientation: Int): OrientationInfo? = orientations[orientation.toString()]

    /** Whether the HUD's copyright bar is drawn over the landscape instead of taking room below it. */
    val toOverlayCopyrightBar = JsonUtils.getBoolean(json, "overlayCopyrightBar", false)

    /** What the landscape's default view says. */
    val defaultView = DefaultView(JsonUtils.getObject(json, "defaultView"))

    /**
     * [hudConflictLevel]: the level, in the art's units from the land, below which the HUD is hard
     * to read over the landscape; -1 when not given.
     */
    class DefaultView(json: JsonObject?) {
        val hudConflictLevel = JsonUtils.getInt(json, "hudConflictLevel", -1)
    }
}
