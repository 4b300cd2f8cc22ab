/*
 * A cat script for the fishing scene, driven partly by the event bus. onSetup subscribes to three
 * event names, and onStart sits the cat and queues a callback marking it ready. onEnter chooses
 * one of three paths. If nothing listens to "fishing", it stops. If "fishing_sleep" has listeners
 * and over a minute has passed since the last tree time, it either asks a partner to interact or
 * steals a fish. Otherwise it sits and waits. Events count only while ready and not busy, and
 * onExit drops every subscription.
 */
package app.scene

import script.ActivityEvent
import actor.command.FinishCommand
import actor.command.PlayAnimationAction
import animal.CatPose
import animal.WalkBehavior
import app.scene2.FishingCatBusted
import events.EventBus.Event
import events.EventBus.EventListener
import kotlin.random.Random
import nav.DirectionUtil
import rs.core.log
import time.StringUtils
import village.ScriptSpineActor

/**
 * Driver for fishing-themed cat interactions, switching between fishing bucket
 * behaviour and sleep/fishing activities based on world state.
 */
class CatFishing : CatBase(), EventListener {
    /**
     * Set by the callback queued in onStart, so events arriving before the sit pose is reached are
     * ignored.
     */
    private var interactionReady = false

    /** True while the fish-stealing sequence runs; events are ignored meanwhile. */
    private var busy = false

    private var responseCode = 0

    private var responseActivity: ScriptSpineActor? = null

    override fun onEnter() {
        if (!eventBus.hasListeners("fishing")) {
            stopFishing()
        } else if (eventBus.hasListeners("fishing_sleep") && StringUtils.now() - gameContext.cat.lastTreeMillis > 60000L) {
            val chance = Random.nextFloat()

            if (chance < 0.5f) {
                requestInteraction()
            } else {
                startFishingSequence()
            }
        } else {
            // Neither condition holds: sit and wait 1000 ms.
            playAnimation("sit/default")
            addWait(1000L)
        }
    }

    override fun onFinish() {
        val instruction = gameContext.cat
        // Whatever path ran, the shared cat pose is left as STAND.
        instruction.pose = CatPose.STAND
    }

    override fun onExit() {
        eventBus.unregisterAll(this)
    }

    override fun onEvent(event: Any?) {
        handleInteractionEvent(event as Event)
    }

    /**
     * Subscribes to interaction and fishing events.
     */
    override fun onSetup() {
        eventBus.register("interaction_response", this)
        eventBus.register("fishing", this)
        eventBus.register("fishing_success", this)
    }

    override fun onStart() {
        playPose(CatPose.SIT)
        addCallback { event -> markReady(this, event) }
    }

    /** Steals a fish from the bucket and eats it, then turns around and sits again. */
    private fun startFishingSequence() {
        // markBusy runs when the queue reaches this point, not now. It blocks events and records
        // the fish time, and markIdle clears busy after eat_fish.
        addCallback { event -> markBusy(this, event) }
        playAnimationQueued("grandpa/fisher/to_bucket")
        playAnimationQueued("grandpa/fisher/fishing_steal")
        playAnimationQueued("grandpa/fisher/eat_fish")
        addCallback { event -> markIdle(this, event) }
        val idle = CatRestBehavior()
        // The rest script is told not to run its idle speech, so it cannot start IdleAction.
        idle.canSpeak = false
        runScript(idle)
        playPose(CatPose.STAND)
        // Turns in place back to the facing it has now: markIdle flips it before the queue
        // reaches this step.
        val turn = TurnActivity(direction)
        turn.setTurnInPlace(true)
        addCommand(turn)
        playPose(CatPose.SIT)
    }

    private fun markBusy(
        fishing: CatFishing,
        it: ActivityEvent,
    ) {
        fishing.busy = true
        fishing.gameContext.cat.recordFishTime(StringUtils.now())
    }

    private fun markIdle(
        fishing: CatFishing,
        it: ActivityEvent,
    ) {
        // Facing is flipped here, before the queued TurnActivity runs.
        fishing.direction = DirectionUtil.opposite(fishing.direction)
        fishing.gameContext.cat.pose = CatPose.STAND
        fishing.busy = false
    }

    private fun markReady(
        fishing: CatFishing,
        it: ActivityEvent,
    ) {
        fishing.interactionReady = true
    }

    private fun requestInteraction(): Boolean {
        // Reset before dispatch and read right after. Only a response stored by
        // handleInteractionEvent during dispatch, while ready and not busy, is seen here.
        responseCode = 0
        val event = Event("interaction_request", this, flags)
        eventBus.dispatch(event)

        if (responseCode == 1) {
            // A response code of 1 without an activity throws.
            val partner = responseActivity ?: throw IllegalStateException("Required value was null.")
            playAnimationQueued("grandpa/fisher/to_bucket")
            addCallback { it ->
                runBucketInteraction(this, partner, it)
            }
            return true
        }

        return false
    }

    private fun runBucketInteraction(
        fishing: CatFishing,
        partner: ScriptSpineActor,
        it: ActivityEvent,
    ) {
        // Assigning interaction hands the scene to FishingCatBusted with this cat and the
        // responding partner.
        fishing.interaction = FishingCatBusted(fishing, partner)
    }

    private fun stopFishing() {
        // Unsubscribes before finishing so no late event reaches a stopped script.
        eventBus.unregisterAll(this)
        playPose(CatPose.STAND)
        addCommand(FinishCommand())
    }

    /** Processes interaction responses and fishing success events. */
    fun handleInteractionEvent(event: Event) {
        if (interactionReady && !busy) {
            val s = event.name

            if (s == "interaction_response") {
                responseCode = event.code
                responseActivity = event.activity
            } else if (s == "fishing_success") {
                log("cat, event: " + event.name)
                // Clearing drops any pending steps, such as the steal sequence or the wait, before
                // the success animation takes over.
                commandQueue.clear()
                val action = PlayAnimationAction("grandpa/fisher/fishing_success")
                action.resetOnStart = true
                onStateChanged(action)
            }
        }
    }

    companion object
}
