/*
 * Thin wrappers over kotlinx casts. Each one throws IllegalArgumentException when the element is
 * of another kind, so callers must know the shape in advance.
 */
package json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Casts of JSON elements to their kinds (throwing when the element is of another kind). */
object JsonElements {

    /**
     * asObject and toJsonObject are the same cast; arrays, primitives and JsonNull all throw.
     */
    fun asObject(element: JsonElement): JsonObject = element.jsonObject

    fun toJsonObject(element: JsonElement): JsonObject = element.jsonObject

    /**
     * JsonNull passes this cast, since kotlinx makes it a primitive, and its content is the text
     * "null".
     */
    fun asPrimitive(element: JsonElement): Primitive = Primitive(element.jsonPrimitive)

    /**
     * ofString("5") stays a string primitive and serializes quoted.
     */
    fun ofString(value: String): JsonPrimitive = JsonPrimitive(value)

    /** A primitive's text, as callers read it: content() or getContent(). */
    class Primitive(private val primitive: JsonPrimitive) {
        fun content(): String = primitive.content

        fun getContent(): String = primitive.content
    }
}
