/*
 * Runs grandpa's fishing routine. onStart dresses him as a fisherman and posts the fishing action,
 * then brings him to point 18 by walking or by direct placement. It next queues the start
 * animation, or a catch straight away when fishType is goldenFish. Each later onEnter rolls the
 * next state at random among idling, sleeping, a failed cast and a catch, and after 180 seconds it
 * queues the walk home instead. The inner command classes play the animations and fill the fish,
 * garbage and glare slots, and onStateChanged hides those slots between states.
 */
package app.grandpa

import actor.command.FinishCommand
import actor.command.MoveAction
import actor.command.PlayAnimationAction
import actor.command.ScriptCommand
import actor.command.WaitDoorCommand
import app.scene.CatFishing
import events.EventBus
import geom.ColorTransform
import geom.EaseUtil
import kotlin.random.Random
import nav.DebugFlags
import color.ColorTransformUtils
import util.MathUtil

class GrandpaFishingScene : BaseScene("grandpa_fishing"), EventBus.Listener<EventBus.Event> {
    /**
     * The value "goldenFish" skips the start animation and forces one golden catch.
     */
    var fishType: String? = null
    /**
     * Set on the first forced golden catch, so later catches in the same scene fall back to a
     * random pick.
     */
    private var goldCaught = false
    /**
     * Set by a CatFishing interaction request and cleared by startSleep; while true, onEnter keeps
     * the sleep going without rolling the 80% chance.
     */
    private var interactionRequested = false
    private var fishAlpha = 1f
    private var garbageAlpha = 1f
    /**
     * Written by FishingSuccessAction.execute before update runs, and read every frame to choose
     * the golden-fish lighting path.
     */
    private var caughtItem = ""

    override fun isPlainWalkAnim(baseAnim: String): Boolean = false

    override fun onEnter() {
        // Past 180 seconds the routine ends, whether or not he is asleep.
        if (elapsedSeconds > 180f) {
            eventBus.stop("fishing")
            queueFishingActions()
            return
        }
        if (eventBus.isActive("fishing_sleep")) {
            // Otherwise 80% of rolls keep him asleep, and the rest wake him and fall through to a
            // fresh roll, so the wake-up animation is followed by another queued command.
            if (interactionRequested || Random.nextFloat() < 0.8f) {
                addCommand(FishingSleepIdleAction())
                return
            } else {
                wakeUp()
            }
        }
        val rnd = Random
        // Each check runs only when the earlier ones failed, so the odds are idle 70%, sleep 0.3 ×
        // 0.4 = 12%, failed cast 0.18 × 0.3 = 5.4% and catch 12.6%.
        if (rnd.nextFloat() < 0.7f) {
            addCommand(PlayAnimationAction("fishing_idle"))
            return
        }
        if (rnd.nextFloat() < 0.4f) {
            startSleep()
            return
        }
        if (rnd.nextFloat() < 0.3f) {
            addCommand(FishingFailAction(if (rnd.nextFloat() < 0.3f) "fishing_fail_cola" else "fishing_fail"))
            return
        }
        addCommand(FishingSuccessAction())
    }

    private fun queueFishingActions() {
        // Leaving order: finish animation, walk to point 2, wait for the door, home state with a 4
        // second threshold, then end of scene.
        addCommand(StopFishingAction())
        addCommand(MoveAction(2, MoveAction.MoveType.MOVE))
        addCommand(WaitDoorCommand())
        val next = homeInState
        next.timeThreshold = 4f
        addCommand(next)
        addCommand(FinishCommand())
    }

    private fun wakeUp() {
        eventBus.stop("fishing_sleep")
        addPlayAnimation("fishing_sleep_end")
    }

    private fun startSleep() {
        // Clears any earlier request, so a new sleep starts with the usual 80% stay-asleep roll.
        interactionRequested = false
        eventBus.post(TypedAction("fishing_sleep"))
        addPlayAnimation("fishing_sleep_start")
    }

    override fun onStateChanged(next: ScriptCommand) {
        // Runs before every state change, so fish and garbage stay hidden and the glare
        // attachments stay empty until the next action sets them.
        applyFishAlpha(0f)
        applyGarbageAlpha(0f)
        spineObject.setAttachment("glare", "")
        spineObject.setAttachment("glare_in_bucket", "")
        super.onStateChanged(next)
    }

    fun onInteractionRequest(event: EventBus.Event) {
        if (event.type == "interaction_request") {
            // Throws if the request has no sender; senders other than CatFishing are ignored.
            val request = checkNotNull(event.sender)
            if (request is CatFishing) {
                interactionRequested = true
                // Throws IllegalStateException unless the sleep action is running, so a cat may
                // only ask while grandpa sleeps.
                check(eventBus.isActive("fishing_sleep"))
                // The reply goes through eventBus, carrying this scene as sender and 1 as
                // payload.
                eventBus.post(EventBus.Event("interaction_response", this, 1))
            }
        }
    }

    override fun onEvent(event: EventBus.Event) {
        onInteractionRequest(event)
    }

    override fun onDispose() {
        grandpa.setSkeleton(null)
    }

    override fun unsubscribeEvents() {
        eventBus.unsubscribe(this)
    }

    override fun subscribeEvents() {
        eventBus.subscribe("interaction_request", this)
    }

    override fun onStart() {
        grandpa.direction = 2
        grandpa.setSkeleton("fisherman")
        eventBus.post(TypedAction("fishing"))
        // Without flag 1 he spawns at the start and walks through point 3 to point 18; with the
        // flag or a golden fish he is placed at 18 directly.
        if (!hasFlag(1) && fishType != "goldenFish") {
            spawnAtStart()
            addCommand(MoveAction(3, MoveAction.MoveType.MOVE))
            addCommand(MoveAction(18, MoveAction.MoveType.MOVE))
        } else {
            moveToIndex(18)
        }
        if (fishType == "goldenFish") {
            addCommand(FishingSuccessAction())
            return
        }
        addCommand(StartFishingAction())
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Entering the start animation, and going from the finish animation to walking, blend over
        // 0.9 seconds; a failed cast cuts in with no blend.
        return if (next == "fishing_start") {
            0.9f
        } else if (cur == "fishing_finish" && next == "walk_normal") {
            0.9f
        } else if (next == "fishing_fail") {
            0f
        } else {
            super.getTransitionDuration(cur, next)
        }
    }

    private fun applyFishAlpha(alpha: Float) {
        fishAlpha = alpha
        // Keeps the first three entries at 1, puts the given alpha fourth and zeroes the rest.
        val transform = floatArrayOf(1f, 1f, 1f, alpha, 0.0f, 0.0f, 0.0f, 0.0f)
        spineObject.setSlotColorTransform("fish", transform)
    }

    private fun applyGarbageAlpha(alpha: Float) {
        garbageAlpha = alpha
        // Both garbage slots get the same transform, so they always fade together.
        for (item in GARBAGE_ITEMS) {
            val transform = floatArrayOf(1f, 1f, 1f, alpha, 0.0f, 0.0f, 0.0f, 0.0f)
            spineObject.setSlotColorTransform(item, transform)
        }
    }

    override fun isReady(): Boolean = super.isReady() && season != "winter"

    inner class FishingFailAction(private val failAnim: String) : PlayAnimationAction(failAnim) {
        private val stateName: String = "fishingFail"

        override fun describe(): String {
            return stateName
        }

        override fun execute() {
            super.execute()
            // The cola animation always shows cola; the plain one picks from CATCH_ITEMS, which
            // also holds cola, so cola can appear with either animation.
            var itemName = if (failAnim == "fishing_fail_cola") {
                "cola"
            } else {
                CATCH_ITEMS.random()
            }
            val skeleton = spineObject
            GARBAGE_ITEMS.forEach { skeleton.setAttachment(it, itemName) }
            applyGarbageAlpha(1f)
            applyGarbageAlpha(-1f)
        }
    }

    inner class FishingSleepIdleAction : PlayAnimationAction("fishing_sleep_idle") {
        private val stateName: String = "fishing_sleep_idle"

        override fun describe(): String {
            return stateName
        }

        /**
         * The snore sound starts before the sleep animation plays.
         */
        override fun execute() {
            soundPlayer.play("snore.ogg")
            super.execute()
        }
    }

    inner class FishingSuccessAction : ScriptCommand() {
        private val stateName: String = "fishingSuccess"

        override fun update(f: Float) {
            if (caughtItem == "gold_fish") {
                // The golden fish and its glare are lit on the line first, then in the bucket
                val requested = (293 / 30.0f)
                val trackEntry = checkNotNull(spine.trackEntries[0])
                val alpha = MathUtil.wave(elapsedSeconds, 60f, 0.5f)
                // The base is a copy lit with the "light" setting for the actor's distance, then
                // scaled in alpha by the wave value.
                val base = ColorTransformUtils.copy(spineObject.requestColorTransform())
                landscapeView.colorApplier.applyLight(base, spine.distanceMeters, "light")
                val fadedBase = ColorTransformUtils.multiply(base, ColorTransform(1f, 1f, 1f, alpha))
                if (trackEntry.getTrackTime() < requested) {
                    // Before the switch the line fish is lit and its glare gets 75% of that alpha,
                    // while the bucket glare and bucket fish are set off.
                    val fadedGlare = ColorTransformUtils.multiply(fadedBase, ColorTransform(1f, 1f, 1f, 0.75f))
                    spineObject.setSlotColorTransform("fish", fadedBase, true)
                    spineObject.setSlotColorTransform("glare", fadedGlare, true)
                    spineObject.setSlotColorTransform(
                        "glare_in_bucket",
                        ColorTransformUtils.create(0f)
                    )
                    spineObject.setSlotColorTransform(
                        "fish_in_bucket",
                        ColorTransformUtils.create(-1f)
                    )
                } else {
                    // After the switch the bucket glare fades in by the ramp value times 0.75,
                    // while the line glare is cleared and the line fish gets alpha -1.
                    val tint = EaseUtil.ramp(trackEntry.getTrackTime(), trackEntry.getTrackDuration(), requested)
                    val fadedBucket = ColorTransformUtils.multiply(fadedBase, ColorTransform(1f, 1f, 1f, tint * 0.75f))
                    spineObject.setSlotColorTransform("fish_in_bucket", fadedBase, true)
                    spineObject.setSlotColorTransform(
                        "glare",
                        ColorTransformUtils.create(0f)
                    )
                    spineObject.setSlotColorTransform("glare_in_bucket", fadedBucket, true)
                    applyFishAlpha(-1f)
                }
                if (!DebugFlags.lowQuality) {
                    // The pulse spans 192 / 30 = 6.4 s to 449 / 30 ≈ 14.97 s of track time, and is
                    // skipped when lowQuality is set.
                    val glowMask = EaseUtil.pulse((192 / 30.0f), (449 / 30.0f), trackEntry.getTrackTime())
                    val goldGlow = spineObject.requestColorTransform()
                    val glowColor = ColorTransform(1f, 0.9f, 0.3f, alpha * glowMask * 0.5f)
                    landscapeView.colorApplier.applyLight(goldGlow, spine.distanceMeters, "ground")
                    // With wave and pulse both at 1 the glow alpha is 0.5, adding 0.5, 0.45 and
                    // 0.15 to the first three entries.
                    goldGlow[0] += glowColor.rgba[0] * glowColor.rgba[3]
                    goldGlow[1] += glowColor.rgba[1] * glowColor.rgba[3]
                    goldGlow[2] += glowColor.rgba[2] * glowColor.rgba[3]
                    spineObject.applyColorTransform()
                }
            } else {
                spineObject.setSlotColorTransform("glare", ColorTransformUtils.create(0f), true)
                spineObject.setSlotColorTransform("glare_in_bucket", ColorTransformUtils.create(0f))
                spineObject.setSlotColorTransform("fish_in_bucket", ColorTransformUtils.create(-1f))
            }
            // Runs on both paths every frame, so the command's progress follows track 0.
            waitTrack(0, f)
        }

        override fun finish() {
            super.finish()
            // Ends the fishing_success action posted in execute.
            eventBus.stop("fishing_success")
        }

        override fun describe(): String {
            return stateName
        }

        override fun execute() {
            eventBus.post(TypedAction("fishing_success"))
            var entry = activityMixer.play(0, "fishing_success", false, false)

            // Must be set before update runs, since update switches on caughtItem.
            caughtItem = FISH_ITEMS.random()
            // FISH_ITEMS also holds gold_fish, so a random pick can land on it too and get the
            // same glare and lighting.
            if (fishType == "goldenFish" && !goldCaught) {
                caughtItem = "gold_fish"
                goldCaught = true
                // Skips ahead to 110 / 30 ≈ 3.67 seconds; throws if play returned no track entry.
                checkNotNull(entry).setTrackTime(110 / 30f)
            }
            spineObject.setAttachment("fish", caughtItem)
            if (caughtItem == "gold_fish") {
                spineObject.setAttachment("glare", "fx_0003_glare_1")
                spineObject.setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                spineObject.setAttachment("glare", "")
                spineObject.setAttachment("glare_in_bucket", "")
            }
            applyFishAlpha(1f)
            applyFishAlpha(-1f)
        }
    }

    inner class StartFishingAction : PlayAnimationAction("fishing_start") {
        private val stateName: String = "startFishing"

        override fun describe(): String {
            return stateName
        }

        override fun execute() {
            direction = 2
            super.execute()
        }
    }

    inner class StopFishingAction : PlayAnimationAction("fishing_finish") {
        private val stateName: String = "stopFishing"

        override fun describe(): String {
            return stateName
        }

        override fun update(f: Float) {
            // Once track 0 is done, the callback turns him to direction 1.
            waitTrack(0, f) { direction = 1 }
        }

        override fun execute() {
            direction = 2
            super.execute()
        }
    }

    companion object {
        /**
         * CATCH_ITEMS feeds failed casts, FISH_ITEMS feeds catches and GARBAGE_ITEMS names the two
         * slots that show junk.
         */
        private val CATCH_ITEMS = listOf("banka", "boot", "cola")
        private val FISH_ITEMS = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
        private val GARBAGE_ITEMS = listOf("garbage", "garbage2")
    }
}
