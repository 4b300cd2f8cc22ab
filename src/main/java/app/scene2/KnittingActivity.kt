/*
 * Runs the grandma and cat knitting scene as a round-based pair of scripts. Each round, onStepEven
 * picks a KnittingStage, and thinkA (grandma) and thinkB (cat) each advance the step and queue
 * that stage's animations, with animation folders resolved from the spine's name. After enough
 * rounds the stage becomes FINISH and both scripts dispose themselves. KnitIdleSpot is a bench
 * target whose script seats the cat next to grandma. It only does so while both characters are
 * still in this activity; otherwise it walks the cat away.
 */
package app.scene2

import actor.command.BarrierCommand
import actor.command.GoCommand
import animal.AnimalTargetScript
import animal.CatPose
import app.landscape.grandma.GrandmaActor
import app.landscape.grandma.GrandmaBaseScript
import app.scene.CatActor
import app.scene.CatBase
import collection.MathUtils
import geom.Vec2
import kotlin.random.Random
import landscape.spine.SpineActor
import nav.DebugFlags
import nav.DirectionUtil
import village.ActorKind
import village.ScriptSpineActor
import village.map.VillageLevel
import village2.ActorOffsets

class KnittingActivity(
    private val grandma: GrandmaActor,
    cat: CatActor
) : VillageSceneScript(grandma, cat) {

    /**
     * LOOP repeats an idle knitting animation, the PLAY_* stages run one-shot play scenes, and
     * FINISH ends both scripts.
     */
    enum class KnittingStage { LOOP, FINISH, PLAY_HARD, PLAY_EASY, PLAY_TANGLED }

    /**
     * Compared with stepIndex using '>', so index 10 still plays and index 11 finishes.
     */
    private val finishThreshold = 10

    val activityName = "activity_knit"

    /**
     * Sets how many times tangled_loop is queued in PLAY_TANGLED; nothing shown here changes it.
     */
    private var tangledLoops = 1

    var stage: KnittingStage = KnittingStage.LOOP
        private set

    /**
     * Grandma's branch of a round. Unlike the cat's branch, its tangled sequence ends by replaying
     * the bench and knitting start animations, so she returns to her knitting pose.
     */
    override fun thinkA(s: ScriptSpineActor) {
        require(s is GrandmaBaseScript)

        val spine = s.spine
        val folder = folderFor(spine)

        advanceStep(step + 1)
        s.addCommand(BarrierCommand())
        when (stage) {
            KnittingStage.FINISH -> { s.dispose(); return }
            KnittingStage.LOOP -> s.loopAnim("bench/knitting/default")
            KnittingStage.PLAY_EASY -> s.playAnim("$folder/play_easy")
            KnittingStage.PLAY_HARD -> s.playAnim("$folder/clew_playing")
            KnittingStage.PLAY_TANGLED -> {
                s.playAnim("$folder/tangled_start")
                repeat(tangledLoops) { s.playAnim("$folder/tangled_loop") }
                s.addCommand(BarrierCommand())
                s.playAnim("$folder/tangled_end")
                s.playAnim("bench/start")
                s.playAnim("bench/knitting/start")
            }
        }
    }

    override fun thinkB(s: ScriptSpineActor) {
        require(s is CatBase)

        val spine = s.spine
        val folder = folderFor(spine)

        advanceStep(step + 1)
        s.addCommand(BarrierCommand())
        when (stage) {
            KnittingStage.FINISH -> { s.dispose(); return }
            KnittingStage.LOOP -> s.loopAnim("$folder/default")
            KnittingStage.PLAY_EASY -> s.playAnim("$folder/play_easy")
            KnittingStage.PLAY_HARD -> s.playAnim("$folder/clew_playing")
            KnittingStage.PLAY_TANGLED -> {
                s.playAnim("$folder/tangled_start")
                repeat(tangledLoops) { s.playAnim("$folder/tangled_loop") }
                s.addCommand(BarrierCommand())
                s.playAnim("$folder/tangled_end")
            }
        }
    }

    /**
     * getValue throws for any spine name other than "grandma" or "cat". A spine named "grandma"
     * resolves to "cat/knitting", and one named "cat" resolves to "grandma/knitting".
     */
    private fun folderFor(spine: SpineActor): String {
        return mapOf("grandma" to "cat/knitting", "cat" to "grandma/knitting").getValue(spine.requireName())
    }

    /**
     * Picks the next round's stage. With debug off, the first draw gives PLAY_TANGLED 10% of the
     * time. Otherwise a second, independent draw gives 0.9 × 0.3 = 27% for a random PLAY_HARD or
     * PLAY_EASY, leaving 63% for LOOP.
     */
    override fun onStepEven() {
        if (stepIndex > finishThreshold) {
            stage = KnittingStage.FINISH
            return
        }
        stage = KnittingStage.LOOP
        when {
            Random.nextFloat() < 0.1f || DebugFlags.enabled -> {
                stage = KnittingStage.PLAY_TANGLED
            }
            Random.nextFloat() < 0.3f -> {
                stage = MathUtils.pick(arrayOf(KnittingStage.PLAY_HARD, KnittingStage.PLAY_EASY))
            }
        }
    }

    /**
     * Placed 110 units left of grandma's offset and 65 units up, facing direction 2, on layer 34.
     */
    inner class KnitIdleSpot : AnimalTargetScript(VillageLevel.LocationKind.BENCH) {
        init {
            layer = 34
            x = ActorOffsets.offsets.getValue(ActorKind.GRANDMA) + offset.v[0]
            y = offset.v[1] + 65f
            direction = 2
            isVisible = true
            setForced(true)
        }

        override fun buildScript(): CatBase {
            return object : CatBase() {
                override fun onEnter() {
                    val folder = folderFor(character)
                    // The cat stays only while both characters still run this activity and the
                    // scene has not reached FINISH.
                    val conditions = grandma.isActivityActive(activityName) &&
                            character.isActivityActive(activityName) &&
                            stage != KnittingStage.FINISH
                    if (!conditions) {
                        val location = locations.getLocation(VillageLevel.LocationKind.BENCH)
                        val catX = character.worldX
                        val sign = DirectionUtil.sign(character.direction)
                        // Otherwise the cat walks 100 units the way it faces, at the bench's y,
                        // and the script moves on.
                        addCommand(GoCommand(Vec2(catX + sign * 100f, location.y)))
                        advanceScript()
                        return
                    }
                    check(character.activity == activityName)
                    // If grandma is already in the activity, nothing more is queued here.
                    // Otherwise a nested action keeps the cat in the default loop until she
                    // arrives.
                    if (grandma.activity == activityName) {
                        return
                    }
                    runAction(object : CatBase() {
                        override fun onEnter() {
                            loopAnim("$folder/default")
                        }
                    })
                }

                override fun onExit() {
                    character.pseudoZ = Float.NaN
                }

                override fun onStart() {
                    // Draws the cat just in front of the spot (1 less than its y). onExit resets
                    // this to NaN.
                    val y = this@KnittingActivity.layout.getSpot(this@KnitIdleSpot.spotId).position.v[1] - 1f
                    character.pseudoZ = y
                    // Flag 1 sets the sit pose at once instead of animating into it.
                    if (hasFlag(1)) {
                        character.pose = CatPose.SIT
                    } else {
                        playPose(CatPose.SIT)
                    }
                    checkNotNull(character.goingActivity) { "cat has no goingActivity" }
                    // When this callback fires, the cat actor is disposed, and the check requires
                    // it not to have been disposed already.
                    addCallback {
                        check(!character.isDisposed)
                        character.dispose()
                    }
                }
            }
        }
    }

    companion object {
        private val offset = Vec2(-110f, 0f)
    }
}
