/*
 * Stages a photo session between grandpa and grandma, alternating their turns by step parity:
 * grandpa's scene queues work only on odd steps and grandma's only on even ones, and each call
 * moves step on by one. onStepEven rolls the clip names for the coming turn, so it must run before
 * thinkA or thinkB read those lateinit names past the opening turn. FlashEventHandler lights both
 * actors while the shutter clip signals a flash, and onFinish switches that light off.
 * ApproachPoseAction and RetreatPoseAction build the walk-in scripts, which fall back to an
 * instant idle walk and exit unless both actors have the photo activity active.
 */
package app.scene2

import script.ActivityEvent
import names.NameHashes
import actor.command.BarrierCommand
import actor.command.ExitCommand
import actor.command.PlayAnimationAction
import app.commands.WalkToTargetCommand
import app.grandpa.BaseScene
import app.grandpa.GrandpaActor
import app.landscape.grandma.GrandmaActor
import app.landscape.grandma.GrandmaBaseScript
import collection.MathUtils
import collection.Playlist
import kotlin.random.Random
import village.map.VillageLevel.LocationKind
import nav.DebugFlags
import nav.DirectionUtil
import village.BaseTarget
import village.IdleAction
import village.ScriptSpineActor

class PosePhotoScript(val grandpa: GrandpaActor, val grandma: GrandmaActor) : VillageSceneScript(grandpa, grandma) {
    val photoName = "photo"
    /**
     * Either 1 or 2 after pickLocation; ApproachPoseAction reads it through DirectionUtil, while
     * RetreatPoseAction uses it directly.
     */
    var direction = 2
        private set
    private var location = LocationKind.ROAD
    /**
     * Number of turns before the closing branch; nextInt excludes its upper bound, so the value
     * falls in 10..19 and stays fixed for the script's life.
     */
    private val photoLimit = Random.nextInt(10, 20)
    private var pausePhoto = false
    private lateinit var animNamePause: String

    /**
     * Allows the fatality clip to be rolled at most once per script; once true, onStepEven never
     * picks it again.
     */
    private var fatalityPlayed = false

    /**
     * Start offset passed to both target builders: TREE shifts the start by 51, while ROAD and
     * every other kind shift it by nothing.
     */
    private fun locationOffset(): Int = when (location) {
        LocationKind.ROAD -> 0
        LocationKind.TREE -> 51
        else -> 0
    }

    fun pickLocation() {
        direction = if (Random.nextBoolean()) 1 else 2
        // The Playlist receives weight 0.5 for ROAD and 0.4 for TREE.
        location = Playlist<LocationKind>(arrayOf<Pair<Float, LocationKind>>(0.5f to LocationKind.ROAD, 0.4f to LocationKind.TREE)).pick()
        // Simple mode overrides both rolls, so the scene always uses the road spot with direction
        // 1.
        if (DebugFlags.simpleMode) {
            location = LocationKind.ROAD
            direction = 1
        }
    }

    override fun onFinish() {
        // Turns both actors' lighting off, so a flash still on when the session ends does not
        // persist.
        grandpa.setLit(false)
        grandma.setLit(false)
    }

    override fun thinkA(s: ScriptSpineActor) {
        require(s is BaseScene)
        // Even steps belong to grandma's thinkB; advancing the step here hands the next turn to
        // her.
        if (step % 2 == 0) return

        advanceStep(step + 1)
        when {
            // The opening turn plays only the start clip, with no pose.
            stepIndex == 0 -> {
                s.addCommand(BarrierCommand())
                s.addPlayAnimation("photo/start")
            }

            // Each pose turn plays an optional pause clip, then the shutter clip wrapped in
            // FlashEventHandler so its events drive the lighting.
            stepIndex < photoLimit -> {
                if (pausePhoto) {
                    s.addCommand(BarrierCommand())
                    s.addPlayAnimation(animNamePause)
                }
                s.addCommand(BarrierCommand())
                s.addCommand(FlashEventHandler(animNameShoot))
            }

            else -> {
                s.addCommand(BarrierCommand())
                // The closing work is deferred into a callback queued after the barrier; it ends
                // the activity and hands the actor back through extractAI.
                s.addCallback {
                    s.addPlayAnimation("photo/end")
                    s.addPlayAnimation(MathUtils.randomElement(sweatNames))
                    s.spine.finishActivity()
                    s.extractAI()
                }
            }
        }
    }

    override fun thinkB(s: ScriptSpineActor) {
        require(s is GrandmaBaseScript)
        // Grandma acts only on even steps, mirroring the odd-step check in thinkA.
        if (step % 2 != 0) return

        advanceStep(step + 1)
        when {
            stepIndex == 0 -> {
                s.addCommand(BarrierCommand())
            }

            stepIndex < photoLimit -> {
                if (pausePhoto) {
                    s.addCommand(BarrierCommand())
                    s.addPlayAnimation(animNamePause)
                }
                s.addCommand(BarrierCommand())
                // Grandma plays animNamePose while grandpa plays animNameShoot; both names were
                // rolled in the same onStepEven call.
                s.addPlayAnimation(animNamePose)
            }

            else -> {
                s.addCommand(BarrierCommand())
                // After the last pose, grandma plays the three happy-dance clips in order before
                // finishing.
                s.addPlayAnimation("dance/happy/start")
                s.addPlayAnimation("dance/happy/default")
                s.addPlayAnimation("dance/happy/end")
                s.addCallback {
                    s.spine.finishActivity()
                    s.extractAI()
                }
            }
        }
    }

    private lateinit var animNamePose: String
    private lateinit var animNameShoot: String

    override fun onStepEven() {
        // No pause is possible on the first two turns (stepIndex 0 or 1); after that each turn is
        // a coin flip.
        pausePhoto = stepIndex > 1 && Random.nextFloat() < 0.5f
        var pauseIndex = -1
        if (pausePhoto) {
            pauseIndex = Random.nextInt(pauseNames.size)
            animNamePause = pauseNames[pauseIndex]
        }
        animNameShoot = MathUtils.randomElement(poseNames)
        animNamePose = MathUtils.randomElement(poseNames)
        // When the pause at index 3 is chosen, the pose is narrowed to index 3 or 4 of poseNames.
        if (pauseIndex == 3) {
            animNamePose = poseNames[if (Random.nextBoolean()) 3 else 4]
        }
        // Each call has a 10% chance to turn both clips into the fatality clip; after it fires
        // once, later turns keep their random poses.
        if (!fatalityPlayed && Random.nextFloat() < 0.1f) {
            fatalityPlayed = true
            animNameShoot = "photo/fatality"
            animNamePose = "photo/fatality"
        }
    }

    inner class FlashEventHandler(private val animName: String) : PlayAnimationAction(animName) {
        private var flashOn = false

        init {
            // Only the flash_on and flash_off event names affect lighting; any other event is
            // ignored.
            onEvent = { eventName ->
                if (eventName == "flash_on") setFlash(true)
                if (eventName == "flash_off") setFlash(false)
            }
        }

        private fun setFlash(on: Boolean) {
            // Skips repeated events, so setLit is called only when the state really changes.
            if (flashOn == on) return
            flashOn = on
            grandpa.setLit(on)
            grandma.setLit(on)
        }
    }

    inner class ApproachPoseAction : BaseTarget() {
        init {
            // The unqualified direction here is the BaseTarget property; it receives the x
            // component of the script's direction, and the walk distance is 200 scaled by the y
            // component.
            direction = DirectionUtil.xComponent(this@PosePhotoScript.direction)
            setStartOffset(locationOffset())
            setDistance(DirectionUtil.yComponent(this@PosePhotoScript.direction) * 200f)
            setRelative(true)
        }

        override fun buildScript(): ActivityEvent = object : GrandmaBaseScript("grandma-photo") {
            override fun isPlainWalkAnim(baseAnim: String): Boolean = false

            override fun onEnter() {
                // If either actor is no longer in the photo activity, grandma idles in place
                // instantly and the script exits instead of posing.
                if (!grandma.isActivityActive(this@PosePhotoScript.photoName) || !this@PosePhotoScript.grandpa.isActivityActive(this@PosePhotoScript.photoName)) {
                    val action = IdleAction()
                    action.setInstant(true)
                    runActivity(WalkToTargetCommand(action))
                    addCommand(ExitCommand())
                    return
                }
                // Grandma plays idle/0 while grandpa is still heading to the photo.
                if (this@PosePhotoScript.grandpa.goingActivity == this@PosePhotoScript.photoName) {
                    addPlayAnimation("idle/0")
                }
            }

            override fun onStart() {
                grandma.stopActing()
            }
        }
    }

    inner class RetreatPoseAction : BaseTarget() {
        init {
            setStartOffset(locationOffset())
            // Unlike ApproachPoseAction, this passes the script direction through unconverted and
            // sets no distance.
            direction = this@PosePhotoScript.direction
            setRelative(true)
        }

        override fun buildScript(): ActivityEvent = object : BaseScene("grandpa-photo") {
            override fun isPlainWalkAnim(baseAnim: String): Boolean = false

            override fun onEnter() {
                if (!grandpa.isActivityActive(this@PosePhotoScript.photoName) || !this@PosePhotoScript.grandma.isActivityActive(this@PosePhotoScript.photoName)) {
                    val action = IdleAction()
                    action.setInstant(true)
                    runActivity(WalkToTargetCommand(action))
                    addCommand(ExitCommand())
                    return
                }
                // If grandma is still on her way, grandpa scratches his head; otherwise he binds
                // this script as his interaction.
                if (this@PosePhotoScript.grandma.goingActivity == this@PosePhotoScript.photoName) {
                    addPlayAnimation("mini_scene/scratch_head")
                } else {
                    addCallback { interaction = this@PosePhotoScript }
                }
            }

            override fun onStart() {
                grandpaActor.stopActing()
            }
        }
    }

    companion object {
        private val poseNames: Array<String> = NameHashes.buildNames("photo/pose_", 6, 1)
        private val pauseNames: Array<String> = NameHashes.buildNames("photo/pause_", 4, 1)
        private val sweatNames: Array<String> = arrayOf("mini_scene/sweat")
    }
}
