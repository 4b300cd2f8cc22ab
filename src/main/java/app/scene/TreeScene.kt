/*
 * Scripts a cat climbing a tree and, while it idles up there, hands its skeleton to the tree's
 * "cat" slot, then takes it back afterwards. onSetup subscribes to tree_shake, and onStart records
 * the character6 bone position and queues AnimAction steps depending on direction. Each AnimAction
 * sets track 0 on execute, toggles attachment, and then waits on that track. A tree_shake event
 * strips the queued idle steps, which cuts the stay short. catAttached keeps attach and detach
 * from repeating, onFinish detaches, and onExit unsubscribes.
 */
package app.scene

import actor.command.FinishCommand
import actor.command.ScriptCommand
import events.EventBus
import geom.Vec2
import landscape.spine.AnimationParams
import nav.DirectionUtil
import rs.core.log

class TreeScene : CatBase(), EventBus.Listener<EventBus.Event> {
    private var catAttached = false
    private lateinit var idleBone38Pos: Vec2

    private fun isIdleAction(action: ScriptCommand): Boolean {
        return action is AnimAction && action.animName == "scene/tree/idle"
    }

    private fun updateCatAttachment(attach: Boolean) {
        // Without this guard, every queued idle step would attach the cat to the slot again.
        if (attach == catAttached) return

        catAttached = attach
        val landscape = requireNotNull(gameContext.tree).spine

        val skeletonActor = actor()
        if (attach) {
            val offset = computeCatOffset()
            landscape.attachSkeletonToSlot(
                "cat",
                "cat",
                0f,
                -skeletonActor.scale / requireNotNull(gameContext.tree).scale,
                0f,
                0f,
                0f,
                offset.values()[0],
                offset.values()[1],
                0f,
                true,
                spineObject
            )
            // The cat actor is hidden while the tree's slot draws its skeleton.
            skeletonActor.isVisible = false
        } else {
            // A disposed actor is not moved or shown, but its skeleton is still removed from the
            // slot.
            if (!skeletonActor.isDisposed) {
                skeletonActor.worldPositionXY = computeCatWorldPos()
                skeletonActor.isVisible = true
            }
            landscape.removeSkeletonFromSlot("cat")
        }
    }

    private fun computeCatOffset(): Vec2 {
        // Despite its name this is an offset added to the bone position before the sum is
        // multiplied by the tree's scale.
        val scale = Vec2(-2f, -1f)
        val originPos = spine.getDirectedBonePosition("character6").position()
        return originPos.add(scale).mul(requireNotNull(gameContext.tree).scale)
    }

    private fun computeCatWorldPos(): Vec2 {
        val offset = Vec2(32f, 134f)
        val nodePos = requireNotNull(gameContext.tree).getWorldBonePosition("cat")
        val bonePos = idleBone38Pos.copy()
        // Bone X is mirrored by the facing sign so the subtraction matches the side the cat faces.
        val direction = DirectionUtil.toSign(spine.direction)
        bonePos.values()[0] *= direction
        // The tree's cat bone position, minus the mirrored bone position, plus (32, 134), gives
        // where the freed actor reappears.
        val result = nodePos.subtract(bonePos)
        return result.add(offset)
    }

    override fun onEnter() {}

    override fun onFinish() {
        updateCatAttachment(false)
    }

    override fun onExit() {
        eventBus.unsubscribe(this)
    }

    override fun onEvent(event: EventBus.Event) {
        if (debug || spine.verbose)
            log("===${actor().name}.onEvent(${event.type})")

        if (event.type == "tree_shake") {
            // Drop the pending idle loops so the cat goes on with the rest of the script.
            commandQueue.removeWhere { action -> isIdleAction(action) }
        }
    }

    override fun onSetup() {
        eventBus.subscribe("tree_shake", this)
    }

    override fun onStart() {
        // Read before any animation runs; computeCatWorldPos needs it later, when the cat
        // detaches.
        idleBone38Pos = spine.getBonePosition("character6")

        if (direction == 1) {
            addCommand(AnimAction("scene/tree/up"))
            // nextInt(5, 7) yields 5 or 6, and the inclusive range below then queues 6 or 7 idle
            // steps; for example 5 gives 6.
            val idleCount = random.nextInt(5, 7)
            if (idleCount >= 0) {
                for (i in 0..idleCount) {
                    addCommand(AnimAction("scene/tree/idle"))
                }
            }
            addCommand(AnimAction("scene/tree/down"))
        } else {
            // In the other direction no idle steps are queued, so the cat never attaches and
            // tree_shake has nothing to remove.
            addCommand(AnimAction("scene/tree/up_catch_bird"))
        }

        addCommand(FinishCommand())
    }

    inner class AnimAction(
        val animName: String,
    ) : ScriptCommand() {
        private val label: String = "action($animName)"

        override fun describe(): String = label

        override fun update(dt: Float) {
            waitTrack(0, dt) {
                require(this@TreeScene.worldPosition.isValid())
                // After down or up_catch_bird the scene direction flips to its opposite.
                when (animName) {
                    "scene/tree/down",
                    "scene/tree/up_catch_bird",
                        -> this@TreeScene.direction = DirectionUtil.opposite(this@TreeScene.direction)
                }
            }
        }

        override fun execute() {
            activityMixer.setAnimation(0, AnimationParams(animName, false))
            when (animName) {
                "scene/tree/up" -> {
                    actor().isVisible = true
                }
                "scene/tree/idle" -> {
                    // Only the first idle step attaches, because updateCatAttachment ignores
                    // repeats.
                    updateCatAttachment(true)
                }
                "scene/tree/down" -> {
                    updateCatAttachment(false)
                }
            }
        }
    }

    companion object
}
