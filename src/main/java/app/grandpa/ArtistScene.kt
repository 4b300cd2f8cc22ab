/*
 * Drives an artist actor through one of two painting routines picked by variant: 0 paints the
 * summer tree and 1 hands the actor to a Mona Lisa scene. onStart sets scale and depth and routes
 * walk speeds through the spine value callback. For variant 1 it also posts an interaction
 * request, and it falls back to variant 0 when no choice has been stored and flag 2 is absent.
 * onEnter then queues the painting clips, a move, a door wait, the home-in script and a finish,
 * and handleEvent turns a matching response into a MonaLisaScene. The remaining overrides map
 * artist clip names to animations, blend times and speeds.
 */
package app.grandpa

import names.NameHashes
import actor.command.FinishCommand
import actor.command.MoveAction
import actor.command.PoseAction
import actor.command.ScriptCommand
import actor.command.WaitDoorCommand
import kotlin.Pair
import app.scene2.DualActorScript
import app.scene2.MonaLisaScene
import events.EventBus
import geom.Vec2
import nav.DebugFlags
import nav.DirectionUtil
import rs.core.printLog

/**
 * variant is mutable because onStart can reset it from 1 to 0 before onEnter reads it.
 */
class ArtistScene(private var variant: Int) : BaseScene("grandpa_artist"), EventBus.EventListener {

    /**
     * Stores the value of the last accepted interaction_response; 0 means none, and 1 also creates
     * a MonaLisaScene.
     */
    private var interactionChoice = 0
    /**
     * Set when an AnimationAction plays artist/monalisa/start; the next AnimationAction clears it
     * and flips direction before playing its own clip.
     */
    private var pendingLeave = false

    override fun onStart() {
        sizeScale = 1.2f
        depthOffset = 0.10f

        // The callback yields NaN for any track that resolveWalkSpeed does not treat as walking.
        spine.setValueCallback { trackName, value ->
            resolveWalkSpeed(trackName, value)
        }

        if (variant == 1) {
            eventBus.addListener("interaction_response", this)
            eventBus.post(EventBus.Event(
                "interaction_request", this, flags
            ))
            // The check runs right after the post, so only a choice stored by then, for example
            // during post itself, keeps variant 1 when flag 2 is absent.
            if (!hasFlag(2)) {
                if (interactionChoice == 0) {
                    variant = 0
                }
            }
        }

        val initialPose: Int
        val initialOffset: Vec2
        if (variant == 1) {
            initialPose = 7
            initialOffset = Vec2(-100f, -20f)
        } else {
            initialPose = 46
            initialOffset = Vec2(0f, 0f)
        }

        // With flag 1 the actor spawns in place facing direction 1; otherwise it leaves home and
        // the pose commands are queued, with pose 9 first for variant 1.
        if (hasFlag(1)) {
            direction = 1
            spawnWithOffset(initialPose, initialOffset)
        } else {
            leaveHome(1)
            if (variant == 1) {
                addCommand(PoseAction(9))
            }
            addCommand(PoseAction(initialPose, initialOffset, true))
        }
    }

    override fun onEnter() {
        // Any unfinished interaction is finished and dropped before the exit commands are queued.
        interaction?.let { if (!it.finished) it.finish() }
        interaction = null

        if (variant == 0) {
            addCommand(AnimationAction("artist/start"))
            // Each of the six steps plays its paint clip, and with a 1 in 3 chance (nextInt(3) ==
            // 0) an idle clip before it, so a run has six paint clips and between zero and six
            // idles.
            for (i in 0..5) {
                if (random.nextInt(3) == 0) {
                    addCommand(AnimationAction(idleFrames[i]))
                }
                addCommand(AnimationAction(paintFrames[i]))
            }

            addCommand(AnimationAction("artist/summer_tree/finish"))
        }

        addCommand(MoveAction(2, MoveAction.MoveType.MOVE))
        addCommand(WaitDoorCommand())
        // The home-in script is queued disabled, and its clip pair depends on the variant.
        val homeIn = GrandpaActor.HomeInScript(grandpa).apply {
            enabled = false
            animPairValue = if (variant == 1) {
                Pair("artist/monalisa/home_in", "artist/home_in")
            } else {
                Pair("artist/summer_tree/home_in", "artist/home_in")
            }
        }
        addCommand(homeIn)
        addCommand(FinishCommand())
    }

    override fun isReady(): Boolean {
        return mapTools.isIdle()
    }

    override fun onUpdate(time: Long) {
        super.onUpdate(time)
    }

    override fun unsubscribe() {
        eventBus.removeListener(this)
    }

    override fun onEvent(e: Any?) {
        handleEvent(e as EventBus.Event)
    }

    override fun pickDirectionalAnimation(speed: Float, hasDir: Boolean): String {
        // Only applies while the base key is walk. For example, with hasDir, speed 15, direction 2
        // and variant 0, the result is artist/summer_tree/walk2.
        if (spine.baseAnimationKey == "walk") {
            return if (hasDir) {
                if (speed < 20f) {
                    if (direction == 1) "artist/walk" else if (variant == 1) "artist/monalisa/walk2" else "artist/summer_tree/walk2"
                } else {
                    "artist/diagonal_walk_45"
                }
            } else {
                if (speed < 20f) "artist/walk" else if (variant == 1) "artist/monalisa/diagonal_walk_from_45" else "artist/diagonal_walk_from_45"
            }
        }
        return super.pickDirectionalAnimation(speed, hasDir)
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Each matching pair returns 0, so the clip cuts in directly instead of blending from the
        // previous one.
        if (cur == "" && next == "artist/start") return 0f
        if (next == "artist/home_out") return 0f
        if ((next == "artist/summer_tree/home_in" || next == "artist/monalisa/home_in")) return 0f
        if (cur == "artist/summer_tree/finish" && next == "artist/summer_tree/walk2") return 0f
        if (cur == "artist/monalisa/finish" && next == "artist/monalisa/diagonal_walk_from_45") return 0f
        if (cur == "artist/summer_tree/finish" && next == "artist/diagonal_walk_from_45") return 0f
        if (cur == "artist/monalisa/start") return 0f
        return if (cur == "artist/monalisa/finish" || next == "artist/monalisa/finish") {
            0f
        } else {
            super.getTransitionDuration(cur, next)
        }
    }

    fun handleEvent(event: EventBus.Event) {
        if (DebugFlags.verbose && debug) {
            printLog("===${actor.name}.onEvent(${event.type})")
        }
        if (event.type == "interaction_response") {
            // checkNotNull throws IllegalStateException if a response arrives without a sender.
            val sender = checkNotNull(event.sender)
            // Responses from a sender on another nav are ignored, so interactionChoice keeps its
            // earlier value.
            if (sender.nav == gameContext.currentNav()) {
                interactionChoice = event.value
                if (interactionChoice == 1) {
                    interaction = MonaLisaScene(this, sender, DualActorScript.StartMode.NONE)
                }
            }
        }
    }

    override fun getAnimationSpeedFor(trackIndex: Int, trackName: String): Float {
        // Walk tracks play at the spine's effective scale instead of the default rate.
        if (isWalkAnimation(trackName)) {
            return spine.effectiveScale
        }
        return super.getAnimationSpeedFor(trackIndex, trackName)
    }

    private fun isWalkAnimation(trackName: String): Boolean {
        return trackName == "artist/walk"
            || trackName == "artist/summer_tree/walk2"
            || trackName == "artist/diagonal_walk_45"
            || trackName == "artist/monalisa/diagonal_walk_from_45"
            || trackName == "artist/diagonal_walk_from_45"
    }

    private fun resolveWalkSpeed(trackName: String, value: Float): Float {
        // artist/monalisa/walk2 gets a walk speed here, but because isWalkAnimation excludes it,
        // it keeps the default animation speed.
        if (isWalkAnimation(trackName) || trackName == "artist/monalisa/walk2") {
            return spine.walkSpeed * spine.effectiveScale
        }
        return Float.NaN
    }

    override fun getHandSlotPair(slot: Int): Pair<String, String> {
        // require throws IllegalArgumentException for any slot other than 1.
        require(slot == 1)
        return Pair("artist/home_out", "artist/home_out")
    }

    inner class AnimationAction(private val actionId: String) : ScriptCommand() {
        private val description = "action($actionId)"

        override fun describe(): String {
            return description
        }

        override fun execute() {
            // Clears the first three offset values before every clip.
            val offset = actorConfig.offset()
            offset.values()[0] = 0f
            offset.values()[1] = 0f
            offset.values()[2] = 0f

            if (pendingLeave) {
                pendingLeave = false
                direction = DirectionUtil.flip(direction)
            }

            // Assigned after the flip check, so the start clip affects only the action that
            // follows it.
            pendingLeave = actionId == "artist/monalisa/start"
            activityMixer.play(0, actionId, false)
        }

        override fun update(elapsed: Float) {
            // The command advances by waiting on track 0, where execute started the clip.
            updateWaitTrack(0, elapsed)
        }
    }

    companion object {
        /**
         * onEnter indexes these arrays from 0 to 5, so each must hold at least six names.
         */
        private val paintFrames = NameHashes.buildNames("artist/summer_tree/paint_", 6, 1)
        private val idleFrames = NameHashes.buildNames("artist/summer_tree/idle_", 6, 1)
        val monaLisaPaintFrames = NameHashes.buildNames("artist/monalisa/paint_", 6, 1)
        val monaLisaIdleFrames = NameHashes.buildNames("artist/monalisa/idle_", 7, 1)

        /** The Mona Lisa's paint steps ([monaLisaPaintFrames]) and idles between them ([monaLisaIdleFrames]). */
        fun stepClips(): Array<String> = monaLisaPaintFrames
        fun extraClips(): Array<String> = monaLisaIdleFrames
    }

    /** Plays [actionId] once, as the Mona Lisa scene leads grandpa ([AnimationAction]). */
    fun ArtistClip(actionId: String): ScriptCommand = AnimationAction(actionId)
}
