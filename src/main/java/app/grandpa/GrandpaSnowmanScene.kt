/*
 * Scripts a winter scene in which the human builds a snowman beside navigation node 8. onSetup
 * loads the snowman skeleton and starts its blinking. onStart queues the commands in order:
 * approach, wait for the snowman spine to load, three build animations, pose, door wait and exit.
 * When part_3 ends, the snowman spine goes to context.adoptSpine, head turning starts and a build
 * timestamp is stored. The finished flag records that handoff so that dispose does not free the
 * snowman afterwards.
 */
package app.grandpa

import landscape.spine.SpineActor
import actor.command.FinishCommand
import actor.command.MoveAction
import actor.command.PoseAction
import actor.command.ScriptCommand
import actor.command.WaitDoorCommand
import geom.Vec2
import names.NameHashes
import collection.MathUtils
import nav.DirectionUtil
import rs.lib.mp.spine.SpineObject
import app.commands.ScriptHuman
import kotlin.random.Random
import kotlinx.serialization.json.JsonPrimitive

class GrandpaSnowmanScene : BaseScene("grandpa_snowman") {
    /**
     * Loaded in onSetup, but onStart replaces it with a snowman already found in the container.
     */
    private var snowmanActor: SpineActor? = null
    private var finished = false

    private val snowmanSpine: SpineObject?
        get() = snowmanActor?.spine

    private fun setBuildTimestamp() {
        // Stores the current epoch milliseconds in the landscape info as a JSON number.
        villageLandscape.info.setAttribute("snowman_build_timestamp", JsonPrimitive(System.currentTimeMillis()))
    }

    override fun onEnter() {
        add(FinishCommand())
    }

    override fun onSetup() {
        super.onSetup()
        if (snowmanActor == null) {
            snowmanActor = loadSkeleton("snowman", "idle", 1.0f) { blink(it.spine) }
            snowmanActor?.name = SNOWMAN_ACTOR_NAME
        }
    }

    /**
     * The scene is only ready in the "winter" season, in addition to the base checks.
     */
    override fun isReady(): Boolean = super.isReady() && season == "winter"

    override fun dispose() {
        super.dispose()
        // Once built, the snowman belongs to the landscape and must not be disposed here.
        if (!finished) {
            snowmanActor?.dispose()
        }
    }

    override fun onStart() {
        // Finds an existing snowman by the hash of its actor name, the same name set in onSetup.
        snowmanActor = container.children.find { it.nameHash == NameHashes.fromString(SNOWMAN_ACTOR_NAME) } as? SpineActor
        if (snowmanActor != null) {
            // Without flag 2, an existing snowman ends the scene at once and is marked finished so
            // dispose keeps it. With flag 2, it is disposed and built again.
            if (!hasFlag(2)) {
                finished = true
                skip()
                return
            }
            snowmanActor!!.dispose()
            snowmanActor = null
        }
        val offset = Vec2(100f, -81f)
        // With flag 1 the human is placed at the offset directly. Otherwise it walks there,
        // stretching first only when walking and not busy.
        if (hasFlag(1)) {
            spawnWithOffset(8, offset)
            direction = 2
        } else {
            prepareHuman()
            if (walkBehavior.isActive() && !human.isBusy) {
                add(StretchAction())
            }
            val moveTo = MoveAction(8, MoveAction.MoveType.MOVE_OFFSET)
            moveTo.offset = offset
            add(moveTo)
            add(Turn(2))
        }
        // The animations below position and animate the snowman, so its spine must be loaded
        // first.
        add(WaitAttachments())
        add(AnimationAction("part_1"))
        add(AnimationAction("part_2"))
        add(AnimationAction("part_3"))
        add(PoseAction(2))
        add(WaitDoorCommand())
        add(createExitCommand())
        add(FinishCommand())
        spineObject.isUseCulling = false
    }

    inner class WaitAttachments : ScriptCommand() {
        override fun describe(): String = "waitAttachments"
        override fun update(deltaTime: Float) {
            val spine = snowmanSpine
            // Finishes on the first frame the snowman spine exists and reports loaded; until then
            // the queue waits on this command.
            if (spine != null && spine.isLoaded()) {
                finish()
            }
        }
    }

    inner class AnimationAction(private val animationId: String) : ScriptCommand() {
        private val actionName = "action($animationId)"

        override fun describe(): String = actionName
        override fun update(deltaTime: Float) {
            waitTrack(0, deltaTime) {
                // Only the end of part_3 hands the snowman over; parts 1 and 2 just finish.
                if (animationId == "part_3") {
                    SnowmanAnimator.turnHead(checkNotNull(snowmanSpine))
                    direction = 2
                    // Set before adoption so that dispose leaves the adopted spine alone.
                    this@GrandpaSnowmanScene.finished = true
                    context.adoptSpine(snowmanSpine)
                    setBuildTimestamp()
                }
            }
        }

        override fun execute() {
            val velocity = motion.velocity
            // Clearing all three velocity components keeps the human from drifting during the
            // build.
            velocity.components()[0] = 0f
            velocity.components()[1] = 0f
            velocity.components()[2] = 0f
            // The human plays "snowman/<id>" on its track 0 while the snowman plays "<id>" on its
            // own track 0.
            activityMixer.play(0, "snowman/$animationId", false)
            snowmanActor?.isVisible = true
            snowmanSpine?.isUseCulling = false
            val location = nav.getNode(8).getPosition()
            val snowmanSpineActor = snowmanActor
            if (snowmanSpineActor != null) {
                snowmanSpineActor.scale = getNavigator().getScale()
            }
            if (snowmanSpineActor != null) {
                // The snowman sits at node 8 shifted by (+90, -80), next to the human's (100, -81)
                // offset.
                snowmanSpineActor.worldX = location.values()[0] + 90.0f
            }
            if (snowmanSpineActor != null) {
                snowmanSpineActor.worldZ = location.values()[1] + -80.0f
            }
            if (snowmanSpineActor != null) snowmanSpineActor.direction = DirectionUtil.toSpineDirection(getNavigator().direction)
            snowmanSpine?.setAnimation(0, animationId, false)
        }
    }

    companion object SnowmanAnimator {
        private const val SNOWMAN_ACTOR_NAME = "snowman_spn"

        fun blink(obj: SpineObject) {
            // Queues a blink on track 1 after a random 1.5–8 s delay; each completion queues the
            // next one, so blinking keeps repeating.
            val entry = obj.state.addAnimation(1, "eye/blink", false, MathUtils.randomFloat(1.5f, 8.0f))
            entry.runOnComplete { onBlinkComplete(obj) }
        }

        private fun onBlinkComplete(obj: SpineObject) {
            blink(obj)
        }

        fun turnHead(obj: SpineObject) {
            val delay = MathUtils.randomFloat(10.0f, 40.0f)
            // One time in three, the bucket animation plays after the 10–40 s delay.
            val entry = if (Random.nextInt(3) == 0) {
                obj.state.addAnimation(2, "bucket", false, delay)
            } else {
                val animationName = obj.state.getCurrent(2)?.getAnimationName()
                // For example, if track 2 shows head/to_right, the next animation is head/to_left
                // after 1–6 s. Any other state, including an empty track, turns right after the
                // 10–40 s delay.
                val trackName = if (animationName == "head/to_right") "head/to_left" else "head/to_right"
                val duration =
                    if (animationName == "head/to_right") MathUtils.randomFloat(1.0f, 6.0f) else delay
                obj.state.addAnimation(2, trackName, false, duration)
            }
            entry.runOnComplete { onTurnComplete(obj) }
        }

        private fun onTurnComplete(obj: SpineObject) {
            turnHead(obj)
        }
    }
}
