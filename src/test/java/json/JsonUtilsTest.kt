/*
 * Checks that JsonUtils reads typed values leniently and writes only the entries worth keeping.
 * When a key is missing, holds JSON null, sits on a null object or has the wrong shape, a reader
 * falls back to null, NaN or the caller's default. Numbers stored as strings are still parsed. The
 * writer test round-trips a map through toJsonString and parseObject and looks at which keys
 * survived.
 */
package json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonUtilsTest {
    /**
     * A shared fixture that gives each reader every shape to meet. "lat" and "b" hold a number and
     * a boolean as strings, "o" is an empty object and "nul" is an explicit null.
     */
    private val jo = JsonUtils.parseObject("""{"s": "x", "lat": "51.75", "n": 3, "b": "true", "o": {}, "nul": null}""")

    @Test
    fun missingKeysGiveDefaults() {
        assertNull(JsonUtils.getString(jo, "missing"))
        assertNull(JsonUtils.getString(jo, "nul"))
        assertNull(JsonUtils.getString(null, "s"))
        assertTrue(JsonUtils.getFloat(jo, "missing").isNaN())
        assertTrue(JsonUtils.getDouble(jo, "o").isNaN())
        assertEquals(1, JsonUtils.getInt(jo, "missing", 1))
        // A string that is not a number yields the default rather than throwing.
        assertEquals(-1L, JsonUtils.getLong(jo, "s", -1L))
        assertTrue(JsonUtils.getBoolean(jo, "missing", true))
        assertNull(JsonUtils.getObject(jo, "s"))
        assertNull(JsonUtils.getArray(jo, "o"))
    }

    @Test
    fun valuesAreReadFromStringsAndNumbers() {
        assertEquals("x", JsonUtils.getString(jo, "s"))
        // getString also returns a number's text.
        assertEquals("3", JsonUtils.getString(jo, "n"))
        assertEquals(51.75f, JsonUtils.getFloat(jo, "lat"))
        assertEquals(3, JsonUtils.getInt(jo, "n", 0))
        assertTrue(JsonUtils.getBoolean(jo, "b", false))
    }

    @Test
    fun writersLeaveOutNullStringsAndDefaultBooleans() {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(map, "none", null)
        // A value equal to its default is left out. The true in the next line differs from its
        // default false, so it is kept.
        JsonUtils.putBoolean(map, "flag", false, false)
        JsonUtils.putBoolean(map, "on", true, false)
        // NaN is written as the given fallback 0f, so "distance" survives and reads back as 0.
        JsonUtils.putFloat(map, "distance", Float.NaN, 0f)
        val back = JsonUtils.parseObject(JsonUtils.toJsonString(JsonObject(map)))
        assertEquals(setOf("on", "distance"), back.keys)
        assertTrue(JsonUtils.getBoolean(back, "on", false))
        assertFalse(JsonUtils.getBoolean(back, "flag", false))
        assertEquals(0f, JsonUtils.getFloat(back, "distance"))
    }
}
