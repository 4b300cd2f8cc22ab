/*
 * Runs a scene where grandpa leaves the house, draws water at the well and goes back in. onStart
 * queues a leave-home pose, TakeWaterAction, a second pose, a door wait, a disabled home-in script
 * with well animations, and a finish command. SKIP_ANIMATION_FLAG limits the leave-home sequence
 * to the first start; later starts begin directly in pose 33. The value callback scales walk speed
 * for well walk animations. pickDirectionalAnimation chooses the bucket and diagonal walks while
 * the base animation is walk.
 */
package app.grandpa

import actor.command.FinishCommand
import actor.command.PoseAction
import actor.command.ScriptCommand
import actor.command.WaitDoorCommand
import geom.Vec2
import landscape.spine.SpineActor
import rs.lib.mp.spine.SpineObject

class GrandpaWellActivity : BaseScene("grandpa_well") {

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Leaving home cuts with no blend, and the 45° home-in blends over 0.25.
        if (next.endsWith("home_out")) return 0f
        if (next.endsWith("home_in_45")) return 0.25f
        return super.getTransitionDuration(cur, next)
    }

    override fun onStart() {
        setScale(0f)
        spine.setValueCallback { name, f -> computeWalkSpeed(this, name, f) }
        if (!hasFlag(SKIP_ANIMATION_FLAG)) {
            setFlag(SKIP_ANIMATION_FLAG)
            leaveHome(1)
            val action = PoseAction(33).also { it.setHoldLast(true) }
            addCommand(action)
        } else {
            direction = 1
            startAnimation(33)
        }
        addCommand(TakeWaterAction())
        addCommand(PoseAction(2))
        addCommand(WaitDoorCommand())
        val homeIn = GrandpaActor.HomeInScript(grandpa)
        homeIn.enabled = false
        homeIn.animPairValue = (Pair("well/home_in_45", "open_home_in_well"))
        addCommand(homeIn)
        addCommand(FinishCommand())
    }

    /**
     * Sets direction to 1 even when the argument check then throws; only i = 1 is accepted.
     */
    override fun getHandSlotPair(i: Int): Pair<String, String> {
        direction = 1
        if (i != 1) throw IllegalArgumentException("Failed requirement.")
        return Pair("well/home_out", "open_home_out")
    }

    /**
     * For example, walkSpeed 2 at effectiveScale 0.5 gives 1.0; names outside well/ walk
     * animations give NaN.
     */
    private fun computeWalkSpeed(z: GrandpaWellActivity, name: String, f: Float) =
        if (name.startsWith("well/") && name.contains("walk")) {
            z.spine.walkSpeed * z.spine.effectiveScale
        } else {
            Float.NaN
        }

    override fun pickDirectionalAnimation(f: Float, z: Boolean): String {
        if (spine.baseAnimationKey == "walk") {
            return when {
                // For example, f = 10 with z true picks the empty bucket when direction is 1 and
                // the full bucket otherwise; f ≥ 20 picks a diagonal walk instead.
                z -> if (f < 20.0f) { if (direction == 1) "well/walk_empty_bucket" else "well/walk_full_bucket" } else "well/diagonal_walk_45"
                f < 20.0f -> "well/walk_empty_bucket"
                else -> "well/diagonal_walk_from_45"
            }
        }
        return super.pickDirectionalAnimation(f, z)
    }

    /**
     * Looked up by name on every access; the cast throws if well_spn is missing or not a
     * SpineActor.
     */
    private val wellActor: SpineActor get() = container.getChildByName("well_spn") as SpineActor
    private val wellSpine: SpineObject get() = wellActor.spine

    inner class TakeWaterAction : ScriptCommand() {
        private val description = "takeWater"
        override fun describe() = description

        override fun update(f: Float) {
            val entry = spine.trackEntries[0]
            val entry2 = wellSpine.state.getCurrent(0)
            // Keep the well animation in step with grandpa's track
            if (entry != null && entry2 != null) {
                // Copying grandpa's track time each frame keeps the well animation synchronized
                // even if the frame rate varies.
                entry2.trackTime = entry.trackTime
            }
            // Finishes once grandpa's track 0 is gone or complete.
            if (entry == null || entry.isComplete) finish()
        }

        override fun execute() {
            activityMixer.play(0, "well/take_water", false)
            wellSpine.setAnimation(0, "animation", false, false)
            val position = actorConfig.position
            val e = Vec2(0f)
            // Copies the x and y of Vec2(0f) into the configured position's x and z.
            position.x = e.x
            position.z = e.y
        }
    }

    companion object {
        private const val SKIP_ANIMATION_FLAG = 1
    }
}
