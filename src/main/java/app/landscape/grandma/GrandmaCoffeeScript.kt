/*
 * Runs grandma's coffee break. doStart brings her out of the house, or spawns her directly with
 * flag 1, walks her to her spot, attaches the hand cup and loads a cup skeleton that loops its
 * clip. CoffeeAction steps index coffeeAnimations and toggle the cup: 0 plays start, 1 plays end
 * with the cup shown, and 2 plays idle with the cup hidden. onEnter keeps queuing idle until rain
 * or more than 180 elapsed seconds, then queues the exit home. doFinish disposes the cup skeleton,
 * removes the hand cup and drops bus state.
 */
package app.landscape.grandma

import app.commands.HeadTurnActor
import geom.Vec2
import events.EventBus
import events.getName
import events.getSender
import landscape.spine.SpineActor
import actor.command.FinishCommand
import actor.command.MoveAction
import actor.command.PoseAction
import actor.command.ScriptCommand
import actor.command.SetModeCommand
import actor.command.WaitDoorCommand

class GrandmaCoffeeScript : GrandmaBaseScript("grandma_coffee"), EventBus.EventListener {
    /**
     * Set only by the rain event; onEnter checks it to queue the exit.
     */
    private var raining: Boolean = false

    private var cupAnimation: SpineActor? = null

    /**
     * Tracks whether the hand item is attached, so setCupVisible attaches or removes only when the
     * value changes.
     */
    private var cupVisible: Boolean = false

    private val coffeeAnimations: Array<String> = arrayOf(
        "coffee/start",
        "coffee/end",
        "coffee/idle",
    )

    init {
        actorConfig.setEnabled(false)
    }

    override fun onSetup() {
        super.onSetup()

        // The loadSkeleton callback loops the cup's animation clip on track 0.
        cupAnimation = loadSkeleton("cup", "animation", 1f) { playCupAnimation(it) }
    }

    override fun doFinish() {
        super.doFinish()

        // The hand cup is removed whatever cupVisible says.
        cupAnimation?.dispose()
        human.removeItem("cup")
        eventBus.unsubscribe(this)
        eventBus.clearEvent("grandma_coffee")
    }

    override fun getRotationAnim(walkAnim: String, forward: Boolean): String? {
        return when {
            walkAnim == coffeeAnimations[1] && forward -> "rotation/0"
            walkAnim == coffeeAnimations[1] && !forward -> null
            else -> super.getRotationAnim(walkAnim, forward)
        }
    }

    override fun onEvent(event: Any?) {
        handleEvent(event as EventBus.Event)
    }

    private fun isCoffeeAction(command: ScriptCommand): Boolean = command is CoffeeAction

    private fun setCupVisible(value: Boolean) {
        if (value == cupVisible) return
        cupVisible = value
        if (value) {
            human.attachItemToHand(0, 0, "cup", null, 1f, 1f, Vec2(10f, 0f), Vec2(0f), 0f, 0f)
        } else {
            human.removeItem("cup")
        }
    }

    private fun playCupAnimation(actor: SpineActor) {
        actor.spineObject.setAnimation(0, "animation", true)
    }

    fun handleEvent(event: EventBus.Event) {
        when (event.getName()) {
            "rain" -> {
                raining = true
                // Drops queued CoffeeAction steps and switches to run mode. The next onEnter then
                // queues the exit.
                commandQueue.removeWhere(::isCoffeeAction)
                addCommand(SetModeCommand("run"))
            }
            "disappear" -> {
                val target = event.getSender()?.actor ?: throw IllegalStateException("Required value was null.")
                if (target.getName() == "tractor" && human.getTargetActor() == target) {
                    human.setHeadVariation(HeadTurnActor.HeadMode.RANDOM)
                }
            }
        }
    }

    override fun onEnter() {
        // Example: after rain or at 181 elapsed seconds, the queue gets the end clip with the cup
        // shown, a pose, a door wait, the walk home and finish.
        if (raining || elapsedSeconds > 180f) {
            addCommand(CoffeeAction(1))
            addCommand(PoseAction(2))
            addCommand(WaitDoorCommand())
            addCommand(homeInState)
            addCommand(FinishCommand())
        } else {
            addCommand(CoffeeAction(2))
        }
    }

    override fun doStart() {
        getSpawnedActors().add(gameContext.grandpa)

        direction = 1

        // Scales her to 0.65 for this scene.
        spine.defaultScale = 0.65f

        // Posted before any movement is queued; doFinish clears it.
        eventBus.post(EventBus.Event("grandma_coffee", this, persistent = true))

        val offset = Vec2(gameContext.getLayout().getSpotX(actor), 65f)

        if (hasFlag(1)) {
            spawnWithOffset(34, offset)
        } else {
            addHomeOutSpawn(1)
            val moveAction = MoveAction(34, MoveAction.MoveType.MOVE_OFFSET_EXACT)
            moveAction.offset = offset
            addCommand(moveAction)
            addCommand(CoffeeAction(0))
        }

        // The cup is attached before super.doStart runs.
        setCupVisible(true)

        super.doStart()

        eventBus.subscribe("rain", this)
        eventBus.subscribe("disappear", this)
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        return when {
            // Leaving coffee/end blends over 0.25. Leaving coffee/start cuts in zero time.
            cur == coffeeAnimations[1] -> 0.25f
            cur == coffeeAnimations[0] -> 0f
            else -> super.getTransitionDuration(cur, next)
        }
    }

    inner class CoffeeAction(
        private val step: Int,
    ) : ScriptCommand() {
        private val type: String = "action"

        override fun describe(): String = type

        override fun update(millis: Float) {
            this@GrandmaCoffeeScript.separateActors(millis)
            updateWaitTrack(0, millis)
        }

        override fun execute() {
            // Step 2 (idle) hides the cup and step 1 (end) shows it. Step 0 leaves it as it was.
            if (step == 2) {
                setCupVisible(false)
            } else if (step == 1) {
                setCupVisible(true)
            }
            activityMixer.play(0, coffeeAnimations[step], false)
        }
    }

    companion object
}
