/*
 * Scripts grandpa drinking coffee on the bench, with a cup skeleton loaded in onSetup and a cup
 * spine attached to the human. onStart places the actor at the seat directly in start state 1 or
 * queues the walk there otherwise. It then queues sit and sniff, shows the cup, subscribes to rain
 * and posts a sticky "grandpa_coffee" event that onDispose clears. onEnter queues random coffee
 * idles until rain or 180 seconds, then the exit sequence. cupShown keeps setCupVisible from
 * repeating an add or a remove, and onUpdate fades the cup's walk layer with the actor's speed.
 */
package app.grandpa

import actor.command.FinishCommand
import actor.command.MoveAction
import actor.command.PoseAction
import actor.command.ScriptCommand
import actor.command.SetModeCommand
import actor.command.WaitDoorCommand
import events.EventBus
import events.EventBus.Event
import geom.Vec2
import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import rs.lib.mp.spine.SpineObject

class GrandpaCoffee : BaseScene("grandpa_coffee"), EventBus.Listener<Event> {
    /**
     * Set by onRain; once true, onEnter queues the exit sequence instead of another idle.
     */
    private var wasRained = false
    private var coffeeCup: SpineActor? = null
    /**
     * Records whether the cup spine is currently attached to the human, so setCupVisible acts only
     * on a change.
     */
    private var cupShown = false
    private val benchAnimations = arrayOf(
        "bench/bench_sit",
        "coffee/idle",
        "coffee/idle2",
        "coffee/idle_sniff",
    )

    /**
     * Null while coffeeCup is unset, so every caller goes through ?. and skips the cup work.
     */
    private fun cupSpine(): SpineObject? = coffeeCup?.spine

    /**
     * Track 0 loops "idle" and track 1 loops "idle_walk" at alpha 0, so the walk layer stays
     * invisible until onUpdate raises its alpha.
     */
    private fun setupSpine(it: SpineActor) {
        cupSpine()?.setDefaultMix(0.5f)
        cupSpine()?.setAnimation(0, "idle", true)
        cupSpine()?.setAnimation(1, "idle_walk", true)?.setAlpha(0.0f)
    }

    override fun onEnter() {
        if (!wasRained && !(elapsedSeconds > 180f)) {
            // The index starts at 1, so the sit animation at index 0 is skipped and a coffee idle
            // is drawn.
            addCommand(AnimationAction(benchAnimations[rng.nextInt(1, 4)]))
            return
        }
        addCommand(GetUpAction())
        addCommand(PoseAction(2))
        addCommand(WaitDoorCommand())
        addCommand(createSettings())
        addCommand(FinishCommand())
    }

    override fun onSetup() {
        super.onSetup()
        coffeeCup = loadSkeleton("cup_of_coffee", "idle", 1.0f) {
            setupSpine(it)
        }
    }

    fun onRain(e: Event) {
        if (e.name == "rain") {
            wasRained = true
            // Dropping the queued idles means no further coffee animation plays after rain
            // arrives.
            commandQueue.removeWhere { it is AnimationAction }
            addCommand(SetModeCommand("run"))
        }
    }

    private fun setCupVisible(v: Boolean) {
        // Returns early when the requested state already holds, so the cup is never attached twice
        // or removed twice.
        if (v == cupShown) return
        cupShown = v

        if (v) {
            human.addSpineAt(1, 0, "cup_of_coffee", null, 1.0f, 1.0f, Vec2(10.0f, 0.0f), Vec2(0.0f), 0.0f, 0.0f)
        } else {
            human.removeSpine("cup_of_coffee")
        }
    }

    override fun onDispose() {
        // Disposes the cup skeleton, detaches the cup and stops rain delivery. It also clears the
        // sticky event posted in onStart, all before the base disposal.
        coffeeCup?.dispose()
        human.removeSpine("cup_of_coffee")
        eventBus.unsubscribe(this)
        eventBus.clearEvent("grandpa_coffee")
        super.onDispose()
    }

    override fun getRotationAnim(walkAnim: String, z: Boolean): String? {
        if (walkAnim == "bench/bench_sit") {
            return if (z) "rotation/0" else null
        }
        return super.getRotationAnim(walkAnim, z)
    }

    override fun onEvent(e: Event) {
        onRain(e)
    }

    override fun onStart() {
        motion.setWalkEnabled(false)
        occupiedItems.add(context.bench)
        spineActor.setScale(0.65f)
        direction = 1

        val offset = Vec2(context.seats.getSeatX(actor), 65f)
        // In start state 1 the actor is placed at the seat at once, skipping setupHuman, the extra
        // Action and the walk.
        if (isStartState(1)) {
            placeAtNode(STAND_UP, offset)
        } else {
            setupHuman()
            if (grandpa.isAtHome() && !human.hasLeftHouse()) {
                addCommand(Action())
            }

            val moveAction = MoveAction(STAND_UP, MoveAction.MoveType.MOVE_OFFSET)
            moveAction.offset = offset
            addCommand(moveAction)
        }

        addCommand(SitAction())
        addCommand(AnimationAction(benchAnimations[3]))
        // The cup shows from the start; the first AnimationAction to execute hides it again.
        setCupVisible(true)
        eventBus.subscribe("rain", this)
        // The event is marked sticky and named after the scene; onDispose clears it by that name.
        eventBus.dispatch(Event("grandpa_coffee", this, sticky = true))
    }

    override fun onUpdate(pass: Long) {
        super.onUpdate(pass)
        val trackEntry = cupSpine()?.state?.getCurrent(1)
        if (trackEntry != null) {
            // Alpha is speed divided by 1.5 and clamped to 0..1. Speed 0.75 gives 0.5, anything
            // from 1.5 up gives 1, and standing still gives 0.
            val weight = motion.velocity.length() / 1.5f
            trackEntry.setAlpha(Math.min(Math.max(weight, 0.0f), 1.0f))
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        if (cur == next && cur == "bench/bench_sit") return 0.1f
        // Entering sit or sniff cuts with no blend. The only exception is sit into sit, which the
        // line above keeps at 0.1 seconds.
        if (listOf("bench/bench_sit", "coffee/idle_sniff").contains(next)) return 0.0f
        return super.getTransitionDuration(cur, next)
    }

    override fun isReady(): Boolean {
        // Readiness rests only on the environment, not on the base check.
        return environment.isSuitable()
    }

    inner class SitAction : ScriptCommand() {
        private val description = "sit"

        override fun describe(): String {
            return description
        }

        override fun update(dt: Float) {
            updateWaitTrack(0, dt)
            updateAction(dt)
        }

        override fun execute() {
            animator.play(0, benchAnimations[0], false)
        }
    }

    inner class GetUpAction : ScriptCommand() {
        private val description = "getup"

        override fun describe(): String {
            return description
        }

        override fun update(dt: Float) {
            updateWaitTrack(0, dt)
            updateAction(dt)
        }

        override fun execute() {
            // Brings the cup back before standing, since every AnimationAction hid it.
            setCupVisible(true)
            animator.playAnimation(0, AnimationParams(benchAnimations[0], false, false, true))
        }
    }

    inner class AnimationAction(private val animName: String) : ScriptCommand() {
        private val description = "action($animName)"

        override fun describe(): String {
            return description
        }

        override fun update(dt: Float) {
            updateWaitTrack(0, dt)
            updateAction(dt)
        }

        override fun execute() {
            // Hides the cup for every idle, including the sniff queued in onStart.
            setCupVisible(false)
            animator.play(0, animName, false)
        }
    }

    companion object {
        private const val STAND_UP = 34
    }
}
