// Stands in for the native Spine runtime: skeletons posed from their data. Bones have a position
// and a scale (no rotation); world positions follow the parent's scale.
package spinelib

import kotlin.math.max
import kotlin.math.min

internal class Bone(val data: BoneData, val parent: Bone?) : Native() {
    var x = data.x
    var y = data.y
    var scaleX = 1f
    var scaleY = 1f
    var worldX = 0f
    var worldY = 0f
    var worldScaleX = 1f
    var worldScaleY = 1f

    fun setToSetupPosition() {
        x = data.x
        y = data.y
    }

    fun setToSetupPose() {
        setToSetupPosition()
        // Spine's Bone.setToSetupPose resets the scale to the bone data's setup scale, and resets
        // rotation and shear as well. This stub's bone data has no scale, so 1 is used.
        scaleX = 1f
        scaleY = 1f
    }

    /** Places the bone in the frame of its parent, or for the root of (originX, originY, scale). */
    fun updateWorldTransform(originX: Float, originY: Float, scale: Float) {
        val p = parent
        worldX = if (p == null) originX + scale * x else p.worldX + p.worldScaleX * x
        worldY = if (p == null) originY + scale * y else p.worldY + p.worldScaleY * y
        worldScaleX = (p?.worldScaleX ?: scale) * scaleX
        worldScaleY = (p?.worldScaleY ?: scale) * scaleY
    }
}

internal class Slot(val data: SlotData, val bone: Bone) {
    var attachment = data.attachment
    /**
     * Spine slots hold a colour and an optional dark colour for tint black, not multipliers and
     * offsets. This stub only keeps the eight values it is given, and bounds() does not read them.
     */
    val colorTransform = data.color.copyOf()

    fun setToSetupPose() {
        attachment = data.attachment
        data.color.copyInto(colorTransform)
    }
}

/** A skeleton shown in a slot of another, its root at (x, y) in [bone]'s space, scaled by [scale]. */
internal class AttachedSkeleton(val skeleton: Skeleton, val bone: Bone, val scale: Float, val x: Float, val y: Float, val discardSlot: Boolean)

internal class Skeleton(val data: SkeletonData) : Native() {
    val bones = ArrayList<Bone>()
    val slots = ArrayList<Slot>()
    var skin: Skin? = null
    val attached = HashMap<String, AttachedSkeleton>()

    init {
        for (b in data.bones) bones.add(Bone(b, b.parent?.let { p -> bones.first { it.data === p } }))
        for (s in data.slots) slots.add(Slot(s, bones.first { it.data === s.bone }))
        updateWorldTransform(0f, 0f, 1f)
    }

    fun findBone(name: String) = bones.firstOrNull { it.data.name == name }

    fun findSlot(name: String) = slots.firstOrNull { it.data.name == name }

    fun setToSetupPose() {
        bones.forEach { it.setToSetupPose() }
        slots.forEach { it.setToSetupPose() }
    }

    fun updateWorldTransform(originX: Float, originY: Float, scale: Float) {
        bones.forEach { it.updateWorldTransform(originX, originY, scale) }
        for (a in attached.values) {
            a.skeleton.updateWorldTransform(a.bone.worldX + a.bone.worldScaleX * a.x, a.bone.worldY + a.bone.worldScaleY * a.y, a.bone.worldScaleY * a.scale)
        }
    }

    /** Moves the bones [animation] keys toward their keyed positions at [time] by [alpha]. */
    fun pose(animation: Animation, time: Float, alpha: Float) {
        for ((name, keys) in animation.translations) {
            val bone = findBone(name) ?: continue
            val t = animation.translation(keys, time)
            bone.x += (bone.data.x + t[1] - bone.x) * alpha
            bone.y += (bone.data.y + t[2] - bone.y) * alpha
        }
    }

    /** The world rectangle (x, y, width, height) around every attachment shown, or zeros when none is. */
    fun bounds(): FloatArray {
        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        fun add(x0: Float, y0: Float, x1: Float, y1: Float) {
            minX = min(minX, min(x0, x1))
            minY = min(minY, min(y0, y1))
            maxX = max(maxX, max(x0, x1))
            maxY = max(maxY, max(y0, y1))
        }
        for (slot in slots) {
            val a = attached[slot.data.name]
            if (a != null) {
                val b = a.skeleton.bounds()
                if (b[2] > 0f || b[3] > 0f) add(b[0], b[1], b[0] + b[2], b[1] + b[3])
                if (a.discardSlot) continue
            }
            val name = slot.attachment ?: continue
            val key = slot.data.name to name
            val r = skin?.attachments?.get(key) ?: data.skins["default"]?.attachments?.get(key) ?: continue
            val bone = slot.bone
            add(bone.worldX + bone.worldScaleX * r[0], bone.worldY + bone.worldScaleY * r[1],
                bone.worldX + bone.worldScaleX * (r[0] + r[2]), bone.worldY + bone.worldScaleY * (r[1] + r[3]))
        }
        return if (minX > maxX) FloatArray(4) else floatArrayOf(minX, minY, maxX - minX, maxY - minY)
    }
}
