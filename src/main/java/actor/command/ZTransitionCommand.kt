/*
 * Plays a one-shot animation on track 0 while pinning the actor so that a named bone stays at the
 * spot the actor started from. The bone offset is scaled by zFactor, which execute derives from
 * the image-space difference between that spot and the target depth z. execute also hooks the
 * skeleton's pre-update signal, which resets the root bone, and its post-update signal, which
 * stores the bone's world position in boneOrigin and shifts the root so the bone sits at the
 * origin. Each update places the actor from boneOrigin around the anchor. When the track
 * completes, update can flip direction, then finishes.
 */
package actor.command

import geom.Vec2
import geom.Vec3
import kotlin.math.absoluteValue
import landscape.spine.AnimationParams
import nav.DirectionUtil

open class ZTransitionCommand(
    private var animName: String,
    private val boneName: String,
    private var z: Float,
    private val flip: Boolean = false,
    private val staticMode: Boolean = false
) : ScriptCommand() {


    /**
     * Static form: z starts at 0 and execute computes it from the bone's position at the end of
     * the animation.
     */
    constructor(animName: String, boneName: String, flip: Boolean)
            : this(animName, boneName, 0f, flip, true)

    private var zFactor: Float = 0f
    private var boneOrigin = Vec2()

    private var anchor: Vec2 = Vec2()
    /**
     * -1 means the target is the point (0, z) rather than a navigation node, which also selects
     * the describe text.
     */
    private var node: Int = -1
    /**
     * Set in execute to the negated sign of the spine's direction index; it mirrors the root bone
     * and the bone offset.
     */
    private var scaleX: Float = 1f

    /**
     * One more pre-update resets the root unless the spine is disposed; both signals are then
     * cleared of every listener, not only the ones execute added.
     */
    override fun finish() {
        if (!scene.spine.isDisposed())
            scene.spineObject.getOnPreUpdate().dispatch(scene.spineObject)
        scene.spineObject.getOnPostUpdate().removeAll()
        scene.spineObject.getOnPreUpdate().removeAll()
        super.finish()
    }

    override fun describe(): String {
        return if (node == -1) {
            if (staticMode)
                "zTransition($animName, bone=$boneName, staticMode=true, flip=$flip)"
            else
                "zTransition($animName, bone=$boneName, z=$z, flip=$flip)"
        } else "zTransition($animName, bone=$boneName, node=$node, flip=$flip)"
    }

    override fun update(deltaTime: Float) {
        val track = scene.spine.trackEntries[0] ?: error("Required value was null.")
        if (track.isComplete()) {
            scene.spine.resetHook()
            // Turns the actor around, clears velocity, and sets x velocity to animationSpeed times
            // the new direction sign divided by the actor speed.
            if (flip) {
                scene.direction = DirectionUtil.flip(scene.direction)
                scene.actorConfig.velocity.getData()[0] = 0f
                scene.actorConfig.velocity.getData()[1] = 0f
                scene.actorConfig.velocity.getData()[2] = 0f
                scene.actorConfig.velocity.getData()[0] = scene.animationSpeed * DirectionUtil.toSign(scene.direction) / scene.actorConfig.speed
            }
            finish()
            return
        }
        val spine = scene.spine
        // Bone offset in world terms: boneOrigin times the spine scale, x mirrored by direction,
        // times zFactor.
        val d = boneOrigin
            .scale(spine.getScale()).mul(
                Vec2(DirectionUtil.toSign(spine.direction).toFloat(), 1f)
            ).scale(zFactor)

        if (staticMode) {
            // anchor holds x and z, so its second component is the depth here.
            val w = Vec3(anchor.getData()[0] - d.getData()[0] * scaleX, d.getData()[1], anchor.getData()[1])
            var n = 0
            // Iteratively correct the position so the bone lands on the anchor
            while (n++ < 16) {
                val iim = scene.toImageSpace(w)
                scene.actor.setWorldPosition(scene.imageToWorldSpace(iim))
                // Where the bone lands from the current position; the gap to anchor is subtracted
                // from w, with a fixed 16 passes and no early exit.
                val probe = Vec3((scene.actor.worldX + (d.getData()[0] * scaleX)), -d.getData()[1], (scene.actor.worldZ))
                val probeWorld = scene.imageToWorldSpace(scene.toImageSpace(probe))
                val offset = Vec2(probeWorld.getData()[0], probeWorld.getData()[2]).sub(anchor)
                w.getData()[0] = w.getData()[0] - offset.getData()[0]
                w.getData()[2] = w.getData()[2] - offset.getData()[1]
            }
        } else {
            val w = Vec3(anchor.getData()[0] - d.getData()[0] * scaleX, d.getData()[1], anchor.getData()[1])
            val iim = scene.toImageSpace(w)
            scene.actor.setWorldPosition(scene.imageToWorldSpace(iim))
        }
    }

    override fun execute() {
        // The actor must be spawned here; the check fails otherwise.
        require(scene.spine.isSpawned) { "Actor ${scene.spine.getName()} is not spawned" }
        require(scene.spineObject.getState().hasAnimation(animName)) {
            "Actor ${scene.spine.getName()} has no animation $animName"
        }
        scene.actor.setVisible(true)
        val track = scene.activityMixer.playAnimation(
            trackIndex = 0,
            data = AnimationParams(animName, loop = false)
        ) ?: error("Required value was null.")
        // The anchor is the actor's starting x and z, which the bone is held over for the whole
        // animation.
        anchor = scene.actor.worldPositionXZ
        val w = scene.toImageSpace2d(anchor)
        if (staticMode) {
            // The bone is sampled at the end of the animation, and scaling by 1/actor scale gives
            // its final offset; the world z of the resulting point becomes the target z.
            var delta = scene.spineObject.getBonePosition(boneName, track.getTrackDuration())
            var constantBoneY = 1f / scene.actor.getScale()
            val spine = scene.spine
            delta = delta.scale(spine.getScale()).mul(
                Vec2(DirectionUtil.toSign(spine.direction).toFloat(), 1f)
            ).scale(constantBoneY)
            val w = Vec3(anchor.getData()[0] - delta.getData()[0], delta.getData()[1], anchor.getData()[1])
            val iim = scene.toImageSpace(w)
            val w2 = scene.imageToWorldSpace(iim)
            z = w2.getData()[2]
        }
        var candidatePos = if (node == -1) Vec2(0f, z) else scene.nav.getNode(node).position
        val j = scene.toImageSpace2d(candidatePos)
        val bonePos = scene.spineObject.getBonePosition(boneName, track.getTrackDuration())
        // The bone's y is the divisor of zFactor, so a value near zero is rejected.
        check(bonePos.getData()[1].absoluteValue > 1E-6f) {
            "inspect the \"$boneName\" bone position: $bonePos"
        }
        val w1 = scene.imageToWorld(w, scene.actor.worldZ).getData()[1]
        val w2 = scene.imageToWorld(j, scene.actor.worldZ).getData()[1]
        // For example, start height 100, target height 40, actor scale 1 and bone y 60 give
        // zFactor -1.
        zFactor = (w2 - w1) / (scene.actor.getScale() * bonePos.getData()[1])
        // Fails on infinite or NaN results.
        check(zFactor.absoluteValue <= Float.MAX_VALUE)

        scaleX = -DirectionUtil.toSign(scene.spine.directionIndex).toFloat()
        scene.spineObject.getOnPreUpdate().add {
            val root = scene.spineObject.getSkeleton().findBone("root") ?: error("Required value was null.")
            root.setScaleX(scaleX)
            root.setScaleY(1f)
            scene.spineObject.setBonePosition("root", Vec2())
        }
        // After the update, the root is rescaled by the bone's inverse scale and shifted so the
        // bone sits at the origin; boneOrigin feeds update.
        scene.spineObject.getOnPostUpdate().add {
            val bone = scene.spineObject.getSkeleton().findBone(boneName) ?: error("Required value was null.")
            // A bone scale of 2 gives f 0.5, so the root is shrunk by half to cancel it.
            val f = 1f / bone.getScale()
            boneOrigin = Vec2(bone.getWorldX(), bone.getWorldY())
            val root = scene.spineObject.getSkeleton().findBone("root") ?: error("Required value was null.")
            root.setScaleX(scaleX * f)
            root.setScaleY(f)
            val rootPos = boneOrigin.negate().scale(f)
            scene.spineObject.setBonePosition("root", rootPos)
        }
    }

    /**
     * Only takes effect if called before execute plays the animation.
     */
    fun setAnimName(value: String) {
        this.animName = value
    }

    companion object {
    }
}
