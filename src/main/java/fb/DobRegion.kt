/*
 * Reads x, y, width and height from the region's JSON object once, when it is built. A missing key
 * throws NoSuchElementException, and a non-integer value throws as well.
 */
package fb

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

/** A rectangle of a sprite tree's texture, in pixels. */
class DobRegion(json: JsonObject) {
    private val x = json.getValue("x").jsonPrimitive.int
    private val y = json.getValue("y").jsonPrimitive.int
    private val width = json.getValue("width").jsonPrimitive.int
    private val height = json.getValue("height").jsonPrimitive.int

    fun x(): Int = x

    fun y(): Int = y

    fun width(): Int = width

    fun height(): Int = height
}
