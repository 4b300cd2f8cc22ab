/*
 * Runs grandma's bench visit. doStart brings her out of the house, or spawns her at the bench when
 * flag 1 is set, then queues the walk to the spot and bench/start. It also subscribes to bus
 * events and posts a persistent grandma_bench event. onEnter either queues more idling or, after
 * rain or more than 180 elapsed seconds, queues the exit: bench/end, pose, door wait, walk home
 * and finish. Each bench/idle step posts an interaction_request, and an accepted reply from a
 * grandpa bench scene starts a sit or sleep duet stored in interaction.
 */
package app.landscape.grandma

import app.commands.HeadTurnActor
import app.dog.DogScript
import app.grandpa.ArtistScene
import app.grandpa.GrandpaBenchScene
import app.scene.CatYawning
import app.scene2.BenchSitScript
import app.scene2.BenchSleepScript
import app.scene2.DualActorScript
import callbacks.CallbackEvent
import events.EventBus
import events.getName
import events.getSender
import events.getValue
import geom.Vec2
import logging.Logger
import nav.DebugFlags
import rs.core.log
import rs.lib.mp.gl.actor.Actor
import actor.command.FinishCommand
import actor.command.MoveAction
import actor.command.PoseAction
import actor.command.ScriptCommand
import actor.command.SetModeCommand
import actor.command.WaitDoorCommand
import village.CharacterId
import village.LandscapeScript

class GrandmaBenchScript(private val variant: Int) : GrandmaBaseScript("grandma_bench"), EventBus.EventListener {
    /**
     * Set by rain or the 180-second limit. Once true, isIdleAvailable is false and the next
     * onEnter queues the exit.
     */
    private var shouldLeave: Boolean = false
    /**
     * Counts accepted grandpa replies. Once it reaches 2, bench/idle stops posting
     * interaction_request.
     */
    private var interactionCount: Int = 0

    /**
     * isPlainWalkAnim treats these clips as not plain walking, including the four wake-up clips
     * from the companion object.
     */
    val benchAnimations = arrayOf(
        "bench/start",
        "bench/end",
        "bench/idle",
        WAKE_UP_ANIMATIONS[0],
        WAKE_UP_ANIMATIONS[1],
        WAKE_UP_ANIMATIONS[2],
        WAKE_UP_ANIMATIONS[3],
        "monalisa/start",
        "monalisa/idle",
        "monalisa/reaction",
        "bench/sleep_start",
        "bench/sleep_idle",
        "bench/sleep_finish",
        "bench/pet_dog",
    )

    /**
     * Requests from others get value 1 only when all three hold: variant 0, not leaving, and no
     * duet stored.
     */
    private fun isIdleAvailable(): Boolean = variant == 0 && !shouldLeave && interaction == null

    private fun isIdleBenchAction(command: ScriptCommand): Boolean {
        // Only NamedAction commands can match. Rain uses this to drop queued bench/idle steps.
        val action = command as? NamedAction ?: return false
        return action.actionName == "bench/idle"
    }

    private fun logBeforeHomeOutSpawn(cb: CallbackEvent) {
        log("ScriptGrandmaBench, before home-out-spawn")
    }

    private fun logAfterHomeOutSpawn(cb: CallbackEvent) {
        log("ScriptGrandmaBench, after home-out-spawn")
    }

    private fun lookAtActor(target: Actor) {
        // Ignored unless the first entry of spine.animationNames is bench/start or bench/idle.
        if (!listOf("bench/start", "bench/idle").contains(spine.animationNames[0])) return

        human.setHeadVariation(HeadTurnActor.HeadMode.TARGET, target, 8000)
    }

    override fun cancel() {
        super.cancel()
        log("ScriptGrandmaBench.requestFinish()")
    }

    override fun isPlainWalkAnim(baseAnim: String): Boolean {
        if (baseAnim in benchAnimations) return false
        if (baseAnim.contains("cat/pet")) return false
        return super.isPlainWalkAnim(baseAnim)
    }

    override fun onEnter() {
        // She should already be spawned. With DebugFlags.debug this throws; otherwise the error is
        // reported and she is spawned so the script goes on.
        if (!getGrandma().isSpawned) {
            val e = IllegalStateException("Grandma is not spawned unexpectedly")
            if (DebugFlags.debug) throw e else Logger.reportError(e)
            getGrandma().spawn()
        }
        // An unfinished duet is finished and the field cleared before the next step is chosen,
        // which lets isIdleAvailable accept a new one.
        interaction?.takeIf { !it.finished }?.finish()
        interaction = null
        // Example: at 181 elapsed seconds the exit is queued even without rain; at exactly 180 she
        // stays.
        if (elapsedSeconds > 180f) {
            shouldLeave = true
        }

        if (shouldLeave) {
            addCommand(NamedAction("bench/end"))
            addCommand(PoseAction(2))
            addCommand(WaitDoorCommand())
            addCommand(homeInState)
            addCommand(FinishCommand())
        } else if (variant == 0) {
            addCommand(NamedAction("bench/idle"))
        }
    }

    override fun onEvent(event: Any?) {
        event as EventBus.Event

        log("===" + actor.getName() + ".onEvent(" + event.getName() + ")")
        when (event.getName()) {
            "rain" -> {
                shouldLeave = true
                // Drops queued bench/idle NamedActions and switches to run mode. shouldLeave makes
                // the next onEnter queue the exit.
                commandQueue.removeWhere(::isIdleBenchAction)
                addCommand(SetModeCommand("run"))
            }
            "appear" -> {
                // A sender without an actor throws. Only a tractor gets a head turn, and disappear
                // undoes it only while that tractor is still her target.
                val target = event.getSender()?.actor ?: throw IllegalStateException("Required value was null.")
                if (target.getName() == "tractor") {
                    human.setHeadVariation(HeadTurnActor.HeadMode.TARGET, target)
                }
            }
            "disappear" -> {
                val target = event.getSender()?.actor ?: throw IllegalStateException("Required value was null.")
                if (target.getName() == "tractor" && human.getTargetActor() == target) {
                    human.setHeadVariation(HeadTurnActor.HeadMode.RANDOM)
                }
            }
            "interaction_request" -> {
                val data = event.getSender() ?: throw IllegalStateException("Required value was null.")
                // Replies go on the bus with this script as sender. Grandpa in an ArtistScene
                // always gets 1. A DogScript aimed at GRANDMA or a CatYawning gets 1 only if
                // isIdleAvailable, else 0. Any other requester gets no reply.
                if (data.actor == gameContext.grandpa && gameContext.grandpa.script is ArtistScene) {
                    eventBus.post(EventBus.Event("interaction_response", this, 1))
                } else if (data is DogScript && data.getTarget() == CharacterId.GRANDMA) {
                    eventBus.post(EventBus.Event("interaction_response", this, if (isIdleAvailable()) 1 else 0))
                } else if (data is CatYawning) {
                    eventBus.post(EventBus.Event("interaction_response", this, if (isIdleAvailable()) 1 else 0))
                }
            }
            "interaction_response" -> {
                val data = event.getSender() ?: throw IllegalStateException("Required value was null.")
                when (data) {
                    is GrandpaBenchScene -> {
                        // Only a GrandpaBenchScene reply with value 1 counts. random.nextInt(2)
                        // picks the sit duet on 0 and the sleep duet on 1, both in StartMode.BOTH.
                        if (event.getValue() == 1) {
                            interactionCount += 1
                            if (random.nextInt(2) == 0) {
                                interaction = BenchSitScript(data, this, DualActorScript.StartMode.BOTH)
                            } else {
                                interaction = BenchSleepScript(data, this, DualActorScript.StartMode.BOTH)
                            }
                        }
                    }
                }
            }
            "dog_bark", "beware_road" -> {
                val target = event.getSender()?.actor
                target ?: throw IllegalStateException("Required value was null.")
                // Both events turn her head to the sender, subject to the clip check in
                // lookAtActor.
                lookAtActor(target)
            }
        }
    }

    override fun onApproach(data: LandscapeScript.ApproachData) {
        // Data without a cached actor throws. Only grandpa, registered through ApproachData in
        // doStart, triggers a look.
        val target = data.cachedActor ?: throw IllegalStateException("Required value was null.")
        if (target.getName() == "grandpa") {
            lookAtActor(target)
        }
    }

    override fun doFinish() {
        log("ScriptGrandmaBench.doFinish()")
        // Drops every bus subscription and clears the persistent grandma_bench event posted by
        // doStart.
        eventBus.unsubscribe(this)
        eventBus.clearEvent("grandma_bench")
    }

    override fun getRotationAnim(walkAnim: String, forward: Boolean): String? {
        return when {
            // The bench entry and exit clips use rotation/0 forward and no rotation clip backward.
            // Other clips defer to GrandmaBaseScript.
            walkAnim == "bench/start" && forward -> "rotation/0"
            walkAnim == "bench/start" && !forward -> null
            walkAnim == "bench/end" && forward -> "rotation/0"
            walkAnim == "bench/end" && !forward -> null
            else -> super.getRotationAnim(walkAnim, forward)
        }
    }

    override fun doStart() {
        actorConfig.setEnabled(false)
        getSpawnedActors().add(gameContext.grandpa)

        direction = 1

        // x comes from the layout spot for this actor and y is fixed at 65. Both the direct spawn
        // and the walk use this offset.
        val offset = Vec2(gameContext.getLayout().getSpotX(actor), 65f)
        log("ScriptGrandmaBench.doStart()")
        // Flag 1 skips the door exit and spawns her straight at the offset. Otherwise the home-out
        // spawn is bracketed by log callbacks and followed by an exact move to the offset.
        if (hasFlag(1)) {
            log("ScriptGrandmaBench.skip_intro")
            spawnWithOffset(34, offset)
        } else {
            log("ScriptGrandmaBench.schedule-commands")
            addCallback(::logBeforeHomeOutSpawn)
            addHomeOutSpawn(2)
            addCallback(::logAfterHomeOutSpawn)

            val moveAction = MoveAction(34, MoveAction.MoveType.MOVE_OFFSET_EXACT)
            moveAction.offset = offset
            addCommand(moveAction)
        }
        // Queued on both paths, so bench/start always follows her arrival.
        addCommand(NamedAction("bench/start"))
        eventBus.subscribe("rain", this)
        eventBus.subscribe("appear", this)
        eventBus.subscribe("disappear", this)
        eventBus.subscribe("dog_bark", this)
        eventBus.subscribe("beware_road", this)
        eventBus.subscribe("interaction_request", this)
        eventBus.subscribe("interaction_response", this)

        addApproachData(LandscapeScript.ApproachData("grandpa", dist = 100f))

        // Persistent, so it stays posted until doFinish clears it.
        eventBus.post(EventBus.Event("grandma_bench", this, persistent = true))
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        return when (cur) {
            "bench/end" -> 0.25f
            else -> super.getTransitionDuration(cur, next)
        }
    }

    inner class NamedAction(val actionName: String) : ScriptCommand() {
        private val type: String = "action"

        override fun describe(): String = type

        override fun update(millis: Float) {
            this@GrandmaBenchScript.separateActors(millis)
            updateWaitTrack(0, millis)
        }

        override fun execute() {
            // Plays once on track 0 through GrandmaAnimator, and update then waits on that track.
            activityMixer.play(0, actionName, false)

            // Example: with interactionCount at 0 or 1, each idle step asks for a partner and
            // passes flags as the value. After two accepted replies it stops asking.
            if (actionName == "bench/idle" && interactionCount < 2) {
                eventBus.post(EventBus.Event("interaction_request", this@GrandmaBenchScript, this@GrandmaBenchScript.flags))
            }
        }
    }

    companion object {
        val WAKE_UP_ANIMATIONS = arrayOf(
            "bench/wake_up_grandpa",
            "bench/wake_up_grandpa2",
            "bench/wake_up_grandpa3",
            "bench/wake_up_grandpa4",
        )
    }

    /** Plays the bench clip [name] ([NamedAction]). */
    fun AnimationCommand(name: String): ScriptCommand = NamedAction(name)
    /** Plays [actionName] once on the bench, as the Mona Lisa scene leads grandma ([NamedAction]). */
    fun BenchClip(actionName: String): ScriptCommand = NamedAction(actionName)
    /** Plays [name] once on the bench ([NamedAction]). */
    fun PlayAnimation(name: String): ScriptCommand = NamedAction(name)
}
