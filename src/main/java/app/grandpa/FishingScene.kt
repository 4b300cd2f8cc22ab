/*
 * Runs a winter ice-fishing routine for grandpa through a command queue and a shared event bus.
 * onStart walks him in, drills the hole and gives him the bucket. Each later onEnter picks one
 * next action at random: idle, fall asleep, a failed catch with garbage, or a successful catch. A
 * sleep state on the bus links this scene to a cat script, whose interaction requests keep him
 * asleep on the next entry. The bucket is detached when the start animation begins and reattached
 * once the finish animation's track is done, and after 180 seconds the finish-and-leave sequence
 * is queued instead of another draw.
 */
package app.grandpa

import actor.command.FinishCommand
import actor.command.PlayAnimationAction
import actor.command.PoseAction
import actor.command.ScriptCommand
import actor.command.WaitDoorCommand
import app.commands.ScriptHuman
import app.scene.CatFishing
import events.EventBus
import geom.ColorTransform
import geom.EaseUtil
import geom.Vec2
import color.ColorTransformUtils
import util.MathUtil
import kotlin.random.Random
import landscape.spine.SpineActor
import village.LandscapeScript as ScriptSpineActor

class FishingScene : BaseScene("grandpa_winter_fishing"), EventBus.EventListener {

    /**
     * Set by a cat interaction and cleared by startSleep; while true, a sleeping grandpa stays
     * asleep on the next onEnter whatever the 80% draw gives.
     */
    private var interactionRequested = false
    /**
     * Written by the success action's execute and read by its update; it keeps its value until the
     * next success picks again.
     */
    private var selectedFish: String = ""

    override fun isPlainWalkAnim(baseAnim: String): Boolean = false

    override fun onEnter() {
        // Past 180 seconds no further random step is drawn: the fishing state is cleared and the
        // leave sequence is queued.
        if (elapsedSeconds > 180f) {
            eventBus.clearState("fishing")
            enqueueFinishSequence()
            return
        }
        if (eventBus.hasState("fishing_sleep")) {
            // While asleep he stays asleep if a cat asked, or otherwise with an 80% chance; if
            // not, playSleepSequence wakes him and the code falls through to the draw below in the
            // same call.
            if (interactionRequested
                    || Random.nextFloat() < 0.8f) {
                addCommand(SleepAction())
                return
            }
            playSleepSequence()
        }

        // every check draws a fresh random number
        val rng = Random
        val r1 = rng.nextFloat()
        // Overall odds from the nested draws: idle 70%; sleep 0.3 × 0.4 = 12%; fail 0.3 × 0.6 ×
        // 0.3 = 5.4%, of which 30% (about 1.6%) is the cola fail; success 0.3 × 0.6 × 0.7 = 12.6%.
        if (r1 < 0.7f) {
            addCommand(AnimationAction("winter_fishing/idle"))
            return
        }
        if (rng.nextFloat() < 0.4f) {
            startSleep()
            return
        }
        val r2 = rng.nextFloat()
        if (r2 < 0.3f) {
            val catchChance = rng.nextFloat()
            if (catchChance < 0.3f) {
                addCommand(FailAction("winter_fishing/fail_cola"))
                return
            }
            addCommand(FailAction("winter_fishing/fail"))
            return
        }
        addCommand(AnimationAction("winter_fishing/success"))
    }

    override fun onSetup() {
        super.onSetup()
        with(SpineActor(landscapeView)) {
            visible = false
            name = "bucket"
            assetName = "grandpa"
            assetFolder = "grandpa"
            assetNames = arrayOf("bucket.skel")
            animationOverride = "animation"
            scale = 1f
            // The load callback may run later, so the bucket goes through addBucketToScene, which
            // skips it if the context was disposed in the meantime.
            loadAsync { this@FishingScene.addBucketToScene(this) }
        }
    }

    private fun addBucketToScene(bucket: SpineActor) {
        if (!gameContext.isDisposed) {
            gameContext.container.addChild(bucket)
        }
    }

    private fun startSleep() {
        interactionRequested = false
        // onEnter tests the fishing_sleep state on later entries, and playSleepSequence clears it
        // when he wakes.
        eventBus.post(TypedAction("fishing_sleep"))
        runAnimation("winter_fishing/sleep/start")
    }

    fun onInteractionRequest(event: EventBus.Event) {
        if (event.type == "interaction_request") {
            // checkNotNull throws IllegalStateException for a request without a sender; senders
            // other than CatFishing are ignored.
            val eventData = checkNotNull(event.sender)
            if (eventData is CatFishing) {
                interactionRequested = true
                // A reply is only valid while asleep: check throws IllegalStateException
                // otherwise, after interactionRequested has already been set.
                check(eventBus.hasState("fishing_sleep"))
                eventBus.post(EventBus.Event("interaction_response", this, 1))
            }
        }
    }

    override fun onStateChanged(v: ScriptCommand) {
        // These three slots are filled by FailAction and by the success action; overwriting them
        // before each state change keeps garbage, a fish or the glare from the last catch off the
        // next animation.
        spineObject.setAttachment("garbage", "")
        spineObject.setAttachment("fish", "")
        spineObject.setAttachment("fx_0003_glare_3", "")
        super.onStateChanged(v)
    }

    override fun unregisterListeners() {
        eventBus.unsubscribe(this)
    }

    override fun onEvent(o: Any?) {
        // A payload that is not an EventBus.Event fails this cast with ClassCastException; the
        // event type is filtered inside onInteractionRequest.
        onInteractionRequest(o as EventBus.Event)
    }

    override fun registerListeners() {
        eventBus.subscribe("interaction_request", this)
    }

    override fun onStart() {
        eventBus.post(TypedAction("fishing"))
        // With flag 1 he is teleported to 18 facing direction 1; otherwise he is spawned normally.
        if (hasFlag(1)) {
            teleportTo(18)
            direction = 1
        } else {
            spawn()
        }
        addCommand(PoseAction(40))
        addCommand(Turn(1))
        addCommand(AnimationAction("winter_fishing/start"))
        addCommand(AnimationAction("winter_fishing/drill_hole"))
        addCommand(AnimationAction("winter_fishing/start_2"))
        // This runs now rather than from the queue, so the bucket is held during the pose and
        // turn; AnimationAction.execute detaches it when winter_fishing/start begins.
        itemHolder.attachItem(1, 1, "bucket", null, 0.0f, 1.0f, Vec2(0f, -40f))
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // These four animations start with no blending; for example, idle to success returns 0f
        // instead of the base mix time.
        if (listOf("winter_fishing/start", "winter_fishing/success", "winter_fishing/fail", "winter_fishing/fail_cola").contains(next)) {
            return 0.0f
        }
        return super.getTransitionDuration(cur, next)
    }

    override fun isReady(): Boolean {
        // The scene is offered only in winter, on top of the base readiness checks.
        return super.isReady() && season == "winter"
    }

    private fun enqueueFinishSequence() {
        // Queued only from onEnter after 180 seconds; the finish action's track wait reattaches
        // the bucket.
        addCommand(AnimationAction("winter_fishing/finish"))
        addCommand(PoseAction(2))
        addCommand(WaitDoorCommand())
        addCommand(createLeaveCommand())
        addCommand(FinishCommand())
    }

    private fun playSleepSequence() {
        eventBus.clearState("fishing_sleep")
        runAnimation("winter_fishing/sleep/finish")
    }

    inner class AnimationAction(private val animationName: String) : ScriptCommand() {

        private val label = "action($animationName)"

        override fun describe(): String = label

        override fun update(delta: Float) {
            if (animationName == "winter_fishing/success" && selectedFish == "gold_fish") {
                // the gold fish glares and tints the ground while the catch is shown
                val glareEndTime = 185 / 30f
                val entry = checkNotNull(spine.trackEntries[0])
                val pulse = MathUtil.pulse(elapsedSeconds, 60f, 0.5f)
                val lightTransform = ColorTransformUtils.copy(spineObject.requestColorTransform())
                landscapeView.colorApplier.applyTint(lightTransform, displayActor.distanceMeters, "light")
                // The fish alpha follows the pulse, and the glare below gets 0.75 of that alpha.
                val fishTransform = ColorTransformUtils.multiply(lightTransform, ColorTransform(1f, 1f, 1f, pulse))
                val trackTime = entry.trackTime
                if (trackTime < glareEndTime) {
                    val glareTransform = ColorTransformUtils.multiply(fishTransform, ColorTransform(1f, 1f, 1f, 0.75f))
                    spineObject.setSlotColorTransform("fish", fishTransform, true)
                    spineObject.setSlotColorTransform("fx_0003_glare_3", glareTransform, true)
                }
                // The glow ramps with track time between 64/30 ≈ 2.13 s and 213/30 = 7.1 s.
                val glow = EaseUtil.ramp(64 / 30f, 213 / 30f, trackTime)
                val transform = spineObject.requestColorTransform()
                // With pulse 1 and glow 1 the alpha is 0.5, so the lines below raise red, green
                // and blue by 0.5, 0.45 and 0.15.
                val tint = ColorTransform(1f, 0.9f, 0.3f, pulse * glow * 0.5f)
                landscapeView.colorApplier.applyTint(transform, displayActor.distanceMeters, "ground")
                transform[0] += tint.values[0] * tint.values[3]
                transform[1] += tint.values[1] * tint.values[3]
                transform[2] += tint.values[2] * tint.values[3]
                spineObject.applyColorTransform()
            }
            val scene = this@FishingScene
            val action = this
            // The callback reattaches the bucket only for the finish animation, with the same
            // arguments onStart uses.
            waitTrack(0, delta) { applyBucketTransform(action, scene) }
        }

        private fun applyBucketTransform(action: AnimationAction, scene: FishingScene) {
            if (action.animationName == "winter_fishing/finish") {
                scene.itemHolder.attachItem(1, 1, "bucket", null, 0.0f, 1.0f, Vec2(0f, -40f))
            }
        }

        override fun execute() {
            // Plays on track 0 without looping; the start animation also detaches the bucket and
            // skips the fish pick.
            activityMixer.startAnimation(0, animationName, false)
            val name = animationName
            if (name == "winter_fishing/start") {
                itemHolder.detachItem("bucket")
                return
            }
            if (name == "winter_fishing/success") {
                // The fish is picked when the catch starts, and update reads it to decide on the
                // gold glare.
                selectedFish = FishingLoot.fishNames().random(Random) as String
                spineObject.setAttachment("fish", selectedFish)
                // The glare attachment is set only when the pick is the last name returned by
                // fishNames.
                if (selectedFish == FishingLoot.fishNames().last()) {
                    spineObject.setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                }
            }
        }
    }

    inner class FailAction(private val animName: String) : PlayAnimationAction(animName) {

        private val label = "fishingFail"

        override fun describe(): String = label

        override fun execute() {
            super.execute()
            // The cola fail always shows cola; the plain fail shows a random garbage name.
            val s = if (animName == "winter_fishing/fail_cola") "cola" else FishingLoot.garbageNames().random(Random) as String
            spineObject.setAttachment("garbage", s)
        }
    }

    inner class SleepAction : PlayAnimationAction("winter_fishing/sleep/default") {

        private val animName = "winter_fishing/sleep/default"

        override fun describe(): String = animName

        override fun execute() {
            // The snore sound starts before the base action plays the sleep animation.
            soundPlayer.playSound("snore.ogg")
            super.execute()
        }
    }

    companion object
}
