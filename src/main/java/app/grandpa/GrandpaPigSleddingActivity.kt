package app.grandpa

import actor.command.FinishCommand
import actor.command.PoseAction
import color.ColorTransformUtils
import geom.Vec2
import kotlin.random.Random
import landscape.spine.SpineActor

/**
 * Runs a winter-only scene where grandpa pulls the pig on a sled. onStart picks a fixed spine set
 * and places grandpa at the left or right screen edge at random. It then queues a pose, chosen by
 * that edge, that moves 100 units inward, and attaches a sled skeleton under the pig slot with a
 * random ±1 factor. When the pig loads, startSledding adds it to the landscape root and queues
 * idle, wave and looping idle animations, unless the village is shutting down. dispose resets the
 * pig and removes the skeleton from the "pig" slot.
 */
class GrandpaPigSleddingActivity : BaseScene("grandpa_pig_sledding") {

    private val walkAnimations = arrayOf("sled/walk")
    private val sledFrames = arrayOf(24, 22)

    override fun onEnter() {
        addCommand(FinishCommand())
    }

    /**
     * Ignores both arguments, so every directional walk uses sled/walk.
     */
    override fun pickDirectionalAnimation(f: Float, z: Boolean): String = walkAnimations[0]

    override fun onSetup() {
        super.onSetup()
        pig.loadAsync { pig -> startSledding(this, pig) }
    }

    override fun dispose() {
        pig.resetState()
        spineActor.removeSkeletonFromSlot("pig")
    }

    override fun onStart() {
        setSpineSet(village.landscapeStore.pickSpines(listOf(24, 5, 0, 23, 1, 21, 22)))
        // The callback supplies the spine's walkSpeed only for sled/walk and returns NaN for every
        // other name.
        spine.setValueCallback { name, f -> getSledSpeed(this, name, f) }
        stopActor()
        // nextInt(2) yields only 0 or 1, so the exception branch is never reached.
        val g = rng.nextInt(2)
        when {
            g != 0 -> {
                if (g == 1) {
                    val start = Vec2(landscapeView.width, 0.0f)
                    for (i in 0 until 5) {
                        val p = Vec2(actor.worldX, actor.worldZ)
                        val p3 = landscapeView.snapToGround(p)
                        actor.worldZ = p3.y
                        spine.setScreenX(container.globalToLocal(start).x)
                    }
                    // Start from the right edge: nudge 35 units to larger x, take direction 1 and
                    // use the first sled frame (24) with a -100 offset.
                    actor.worldX = actor.worldX + 35.0f
                    direction = 1
                    addCommand(PoseAction(sledFrames.first(), Vec2(-100, 0), true))
                } else {
                    throw Exception("Unknown start type: $g")
                }
            }
            else -> {
                val start = Vec2(0.0f, 0.0f)
                for (i in 0 until 5) {
                    val p = Vec2(actor.worldX, actor.worldZ)
                    val p3 = landscapeView.snapToGround(p)
                    actor.worldZ = p3.y
                    spine.setScreenX(container.globalToLocal(start).x)
                }
                // Start from the left edge: nudge 35 units to smaller x, take direction 2 and use
                // the last sled frame (22) with a +100 offset.
                actor.worldX = actor.worldX - 35.0f
                direction = 2
                addCommand(PoseAction(sledFrames.last(), Vec2(100, 0), true))
            }
        }
        val f = if (Random.nextFloat() < 0.5f) 1.0f else -1.0f
        spineActor.registerAttachment("sled", "sled", 1.0f, f, 0.0f, 0.0f, 0.0f, -5.0f, 0.0f, 0.0f, false, "pig")
        sledSpine.setSlotColorTransform("wite", ColorTransformUtils.create(1.0f))
        sledSpine.setUseCulling(false)
    }

    /**
     * The winter check also keeps this scene out of the wander pool's isReady filter in other
     * seasons.
     */
    override fun isReady() = super.isReady() && season == "winter"

    companion object {
        private fun getSledSpeed(c0: GrandpaPigSleddingActivity, name: String, f: Float) =
            if (name == c0.walkAnimations[0]) c0.spine.walkSpeed else Float.NaN

        private fun startSledding(c0: GrandpaPigSleddingActivity, pig: SpineActor) {
            if (c0.village.isShuttingDown) return
            c0.village.landscapeRoot.addChild(c0.pig)
            val spine = c0.pig.spine
            spine.setPlaying(true)
            // The last argument is false only for i = 0, so the first idle call differs from the
            // two after it and from the wave and looping idle that follow.
            for (i in 0 until 3) {
                spine.setAnimation(0, "sled/idle", false, i > 0)
            }
            spine.setAnimation(0, "sled/wave", false, true)
            spine.setAnimation(0, "sled/idle", true, true)
        }
    }
}
