// Stands in for the native Spine runtime: the skeleton data it loads. The real runtime reads
// Spine's binary .skel files; this stand-in reads a plain JSON text in their place.
package spinelib

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class BoneData(val name: String, val parent: BoneData?, val x: Float, val y: Float)

/** A slot: its bone, the attachment it shows in the setup pose and its setup colour transform. */
internal class SlotData(val name: String, val bone: BoneData, val attachment: String?, val color: FloatArray)

/** Attachments by slot and attachment name, each a rectangle (x, y, width, height) in its bone's space. */
internal class Skin(val name: String) : Native() {
    val attachments = HashMap<Pair<String, String>, FloatArray>()
}

/** An animation: its length, its events (time, name) by time and its bones' translation keys. */
internal class Animation(val name: String, val duration: Float) {
    val events = ArrayList<Pair<Float, String>>()

    /** Keys (time, x, y) by bone name; x and y are added to the bone's setup position. */
    val translations = HashMap<String, List<FloatArray>>()

    /**
     * Objects copied from one loaded object share their data and each registers its events, so
     * an event already there is not added twice.
     */
    fun addEvent(time: Float, name: String) {
        val event = time to name
        if (event in events) return
        events.add(events.count { it.first <= time }, event)
    }

    /** The events in (last, time]; when last > time the animation looped in between. */
    fun eventsBetween(last: Float, time: Float): List<Pair<Float, String>> =
        if (last > time) events.filter { it.first > last } + events.filter { it.first <= time }
        else events.filter { it.first > last && it.first <= time }

    /** The translation of [keys] at [time], linear between keys and held past the ends. */
    fun translation(keys: List<FloatArray>, time: Float): FloatArray {
        val i = keys.indexOfFirst { it[0] > time }
        // Before the first key this returns the first key's values. Spine's translate timeline
        // applies no key before that key's time, leaving the bone at its setup position or mixing
        // it toward it.
        if (i == 0) return keys[0]
        if (i == -1) return keys.last()
        val a = keys[i - 1]
        val b = keys[i]
        val t = (time - a[0]) / (b[0] - a[0])
        return floatArrayOf(time, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t)
    }
}

/**
 * A skeleton file. In place of Spine's binary format it is a UTF-8 JSON text:
 *
 *     {
 *       "bones": [{"name": "root"}, {"name": "head", "parent": "root", "x": 0, "y": 40}],
 *       "slots": [{"name": "head", "bone": "head", "attachment": "head", "color": "ffffffff"}],
 *       "skins": {"default": {"head": {"head": [-10, 0, 20, 20]}}, "winter": {...}},
 *       "animations": {"walk": {"duration": 1.2, "events": [[0.6, "step"]],
 *                               "bones": {"head": [[0, 0, 0], [0.6, 0, 3], [1.2, 0, 0]]}}}
 *     }
 *
 * Bones come parents first and all but the first name a parent; x and y default to 0. A slot's
 * attachment and colour (RRGGBBAA, default white) are optional. A skin gives each attachment a
 * rectangle [x, y, width, height] in its slot's bone space, and attachments are looked up in the
 * skeleton's skin, then in "default". An animation has its duration in seconds, optional events
 * [time, name] and optional bone translation keys [time, x, y] added to the bone's setup position.
 */
internal class SkeletonData(json: String) : Native() {
    val bones = ArrayList<BoneData>()
    val slots = ArrayList<SlotData>()
    val skins = HashMap<String, Skin>()
    val animations = HashMap<String, Animation>()

    init {
        val root = Json.parseToJsonElement(json).jsonObject
        for (e in root.list("bones")) {
            val o = e.jsonObject
            val parent = o["parent"]?.let { p -> bones.first { it.name == p.jsonPrimitive.content } }
            // Spine's own skeleton JSON also gives bones rotation, scale, shear and length. This
            // stub reads only name, parent, x and y.
            bones.add(BoneData(o.string("name")!!, parent, o.float("x"), o.float("y")))
        }
        for (e in root.list("slots")) {
            val o = e.jsonObject
            val bone = bones.first { it.name == o.string("bone") }
            val rgba = (o.string("color") ?: "ffffffff").chunked(2).map { it.toInt(16) / 255f }
            slots.add(SlotData(o.string("name")!!, bone, o.string("attachment"), (rgba + listOf(0f, 0f, 0f, 0f)).toFloatArray()))
        }
        root["skins"]?.jsonObject?.forEach { (name, slotMap) ->
            val skin = Skin(name)
            slotMap.jsonObject.forEach { (slot, attachments) ->
                attachments.jsonObject.forEach { (attachment, rect) ->
                    skin.attachments[slot to attachment] = rect.jsonArray.map { it.jsonPrimitive.float }.toFloatArray()
                }
            }
            skins[name] = skin
        }
        root["animations"]?.jsonObject?.forEach { (name, value) ->
            val o = value.jsonObject
            val animation = Animation(name, o.float("duration"))
            for (event in o.list("events")) {
                val (time, eventName) = event.jsonArray
                animation.addEvent(time.jsonPrimitive.float, eventName.jsonPrimitive.content)
            }
            o["bones"]?.jsonObject?.forEach { (bone, keys) ->
                animation.translations[bone] = keys.jsonArray.map { key -> key.jsonArray.map { it.jsonPrimitive.float }.toFloatArray() }
            }
            animations[name] = animation
        }
    }

    private fun JsonObject.list(key: String) = this[key]?.jsonArray ?: emptyList()

    private fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.content

    private fun JsonObject.float(key: String) = this[key]?.jsonPrimitive?.float ?: 0f
}
