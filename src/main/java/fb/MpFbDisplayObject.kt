/*
 * Wraps one JSON node. Children, frames and region are built once in the constructor, so a whole
 * tree is parsed from the root down when the root is made. The scalar fields are looked up in the
 * JSON again on each call. Each indexed getter goes with its Length counterpart.
 */
package fb

import json.JsonUtils
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * A node of a sprite tree description (format in rs.lib.mp.fb.FbLoadTask): its scalar fields as
 * text, null when absent, its region, frames and child nodes.
 */
class MpFbDisplayObject(private val json: JsonObject) {
    /**
     * A missing key gives an empty list; a present value that is not an array of objects throws
     * during construction.
     */
    private val children = json["children"]?.jsonArray?.map { MpFbDisplayObject(it.jsonObject) } ?: emptyList()
    private val frames = json["frames"]?.jsonArray?.map { DobRegion(it.jsonObject) } ?: emptyList()
    private val region = json["region"]?.let { DobRegion(it.jsonObject) }

    /**
     * i must lie in 0 until childrenLength(); any other index throws IndexOutOfBoundsException.
     */
    fun children(i: Int): MpFbDisplayObject = children[i]

    fun childrenLength(): Int = children.size

    fun frames(i: Int): DobRegion = frames[i]

    fun framesLength(): Int = frames.size

    fun region(): DobRegion? = region

    /**
     * Each scalar comes back as the JSON value's text, so a number such as 12.5 becomes "12.5"; a
     * JsonNull, an object or an array gives null.
     */
    fun type(): String? = JsonUtils.getString(json, "type")

    fun name(): String? = JsonUtils.getString(json, "name")

    fun x(): String? = JsonUtils.getString(json, "x")

    fun y(): String? = JsonUtils.getString(json, "y")

    fun pivotX(): String? = JsonUtils.getString(json, "pivotX")

    fun pivotY(): String? = JsonUtils.getString(json, "pivotY")

    fun rotation(): String? = JsonUtils.getString(json, "rotation")

    fun alpha(): String? = JsonUtils.getString(json, "alpha")

    fun keyed(): String? = JsonUtils.getString(json, "keyed")
}
