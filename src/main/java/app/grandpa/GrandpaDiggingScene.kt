/*
 * Scripts a human actor who walks to one of two nav points, digs along a line with a shovel held
 * in the hand, and then leaves, either with a chest, after a deep-hole sequence with one of four
 * endings, or early once rain arrives or 180 seconds pass. doStart picks the spot and queues the
 * approach, and onEnter queues further commands based on phase, rain and elapsed time. The inner
 * ScriptCommand classes drive track 0 of the activity mixer and share scene state: targetPoint,
 * lastPosition, fading and the item-attachment flags. A second skeleton loaded in onSetup shows
 * the hole and oil jet; DigDeep positions it and doTick fades it. The rain subscription made in
 * doStart is removed in onDispose.
 */
package app.grandpa

import events.getType
import actor.command.DelayCommand
import actor.command.FinishCommand
import actor.command.MoveAction
import actor.command.PoseAction
import actor.command.ScriptCommand
import actor.command.SetModeCommand
import actor.command.StopMoveCommand
import actor.command.WaitDoorCommand
import app.commands.ScriptHuman
import events.EventBus.Event
import events.EventBus.EventListener
import geom.Vec2
import landscape.spine.SpineActor
import nav.DirectionUtil
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.sqrt

class GrandpaDiggingScene : BaseScene("grandpa_digging"), EventListener {

    /**
     * Overlay skeleton for the hole and oil jet; it is null until onSetup runs, so every use goes
     * through a null-safe call.
     */
    private var spineAdd: SpineActor? = null
    /**
     * The three item flags mirror what is attached, so each setter can skip a repeated attach or
     * remove.
     */
    private var shovelPrimaryUp = false
    private var shovelSecondaryUp = false
    private var chestVisible = false
    /**
     * Set by the first rain event and never cleared; onEnter and Dig.update both check it to end
     * digging.
     */
    private var raining = false
    /**
     * Turned on once DigDeep's track completes; from then on doTick lowers the overlay's alpha
     * every tick.
     */
    private var fading = false
    /**
     * Nav point index, either 36 or 20, chosen in doStart and reused by the walk-back MoveAction
     * in onEnter.
     */
    private var variant = 0
    /**
     * For every name listed here except dig and dig_sweat, getRotationAnim returns "rotation/0"
     * when z is true.
     */
    private val digAnimations = arrayOf(
        "diging/dig",
        "diging/dig_start2",
        "diging/dig_treasure",
        "diging/dig_finish2",
        "diging/rotation",
        "diging/dig_sweat",
        "diging/dig_hole",
        "diging/throw_out_oil",
        "diging/throw_out_shovel",
        "diging/throw_out_treasure",
        "diging/climb_out",
        "diging/climb_out_shovel",
        "diging/climb_out_treasure",
        "diging/hole_shovel",
        "diging/hole_treasure",
        "mini_scene/scratch_head",
        "mini_scene/forgot_something"
    )
    private val spineAnimationNames = arrayOf("dig_hole", "idle", "oil_jet")
    /**
     * Drawn once per scene as 0 or 1; in onEnter, 0 means line-by-line digging and 1 means the
     * deep-hole sequence.
     */
    private val phase = random.nextInt(2)
    /**
     * First the walk destination; each Dig.execute resets it to the stroke's starting point, and
     * Dig.update measures distance from there.
     */
    private var targetPoint = Vec2(0f, 0f)
    /**
     * Recorded by BeginLine; onEnter compares the actor's x with it to decide whether to turn.
     */
    private var lastPosition = Vec2(0f, 0f)

    override fun onSetup() {
        super.onSetup()
        loadSkeleton("chest", "animation", 1.0f)
        loadSkeleton("shovel", "animation", 1.0f)
        // The overlay uses the actor's scale so the hole lines up with the digger, while chest and
        // shovel load at scale 1.
        val diggingAdd = loadSkeleton("diging_add", "oil_jet", actor.getScale())
        diggingAdd.directionIndex = 1
        spineAdd = diggingAdd
    }

    override fun doStart() {
        human.setItemAttached(true)
        // The actor only moves forward during the shovel push part of the dig cycle
        spine.setValueCallback { name, value ->
            val current = spineObject.getState().getCurrent(0)
            checkNotNull(current)
            // The modulo keeps progress in 0..1 on a looping track, e.g. time 3.3 over duration
            // 1.5 gives 2.2, so progress is 0.2.
            val progress = (current.getTrackTime() / current.getTrackDuration()) % 1f
            when (name) {
                "diging/dig" -> {
                    // Only between about 60% and 85% of each dig cycle is the speed 40% of
                    // walkSpeed; every other animation name gets NaN.
                    if (progress in 0.59574467f..0.85106385f) spine.walkSpeed * 0.4f else 0.0f
                }
                else -> Float.NaN
            }
        }
        var offset = Vec2(0f)
        variant = listOf(36, 20).random()
        if (variant == 20) {
            // For point 20 the offset is 0.99 times the vector from point 3 to point 20, e.g.
            // point 3 at (100,0) and point 20 at (300,0) give offset (198,0) and target (498,0).
            offset = nav.getPoint(variant).getPosition().sub(nav.getPoint(3).getPosition()).mul(0.99f)
            targetPoint = nav.getPoint(variant).getPosition().add(offset)
        } else {
            targetPoint = nav.getPoint(variant).getPosition()
        }
        // With flag 1 no approach is queued; moveToWorldPos is called on the target, and variant
        // 20 also sets direction 2.
        if (hasFlag(1)) {
            moveToWorldPos(targetPoint)
            if (variant == 20) {
                direction = 2
            }
        } else {
            // One start in five first runs the forgot-something detour out through the door before
            // the shovel appears.
            if (random.nextInt(5) == 0) {
                queueIdle()
                queueIntroActions(variant)
                addCommand(ShowSpade(true))
                queueIdle()
            } else {
                addCommand(ShowSpade(true))
                queueIdle()
            }
            if (walkBehavior.isActive() && !human.isBusy) {
                addCommand(StretchAction())
            }
            // Variant 20 poses at point 3 and then moves by the same offset used for targetPoint,
            // so the walk ends there.
            if (variant == 20) {
                addCommand(PoseAction(3))
                val move = MoveAction(variant, MoveAction.MoveType.MOVE_OFFSET)
                move.offset = offset
                addCommand(move)
            } else {
                addCommand(PoseAction(variant))
            }
            addCommand(StopMoveCommand())
        }
        eventBus.subscribe("rain", this)
    }

    /**
     * The parameter shadows the variant field but doStart passes the same value.
     */
    private fun queueIntroActions(variant: Int) {
        if (walkBehavior.isActive() && !human.isBusy) {
            addCommand(StretchAction())
        }
        if (variant == 20) {
            addCommand(PoseAction(3))
        } else {
            addCommand(PoseAction(34))
        }
        addCommand(StopMoveCommand())
        addCommand(PlayAnimation("mini_scene/forgot_something"))
        addCommand(PoseAction(2))
        addCommand(WaitDoorCommand())
        addCommand(createExitCommand())
        addCommand(DelayCommand(1000L))
    }

    /**
     * Dig animations return null when z is false instead of falling back to the base rotation.
     */
    override fun getRotationAnim(walkAnim: String, z: Boolean): String? {
        return when {
            walkAnim == "diging/dig" || walkAnim == "diging/dig_sweat" -> if (z) "diging/rotation" else null
            digAnimations.contains(walkAnim) -> if (z) "rotation/0" else null
            else -> super.getRotationAnim(walkAnim, z)
        }
    }

    /**
     * The scene never reports ready while the season is winter.
     */
    override fun isReady(): Boolean = super.isReady() && season != "winter"

    override fun doTick(l: Long) {
        super.doTick(l)
        val spineObject = findSpineObject()
        // After the hole animation, the oil jet fades out over 9 seconds
        if (fading && spineObject != null) {
            // With l in milliseconds, a 16 ms tick lowers alpha by 16/9000, about 0.0018.
            spineObject.setAlpha(spineObject.getAlpha() - l / 1000.0f / 9.0f)
        }
    }

    override fun onDispose() {
        // Both items are removed here as well, so none stays attached after the scene ends.
        spineAdd?.dispose()
        human.removeItem("chest")
        human.removeItem("shovel")
        eventBus.unsubscribe(this)
    }

    /**
     * A zero duration makes these switches cut instead of blending, including every switch away
     * from hole_shovel.
     */
    override fun getTransitionDuration(cur: String, next: String): Float = when {
        cur == "diging/hole_shovel" -> 0f
        next in listOf("diging/dig_start2", "diging/dig_finish2", "diging/throw_out_shovel", "diging/throw_out_treasure") -> 0f
        else -> super.getTransitionDuration(cur, next)
    }

    private fun findSpineObject(): SpineObject? {
        val spine = spineAdd
        return spine?.spine
    }

    private fun attachListener(entry: SpineTrackEntry?) {
        entry?.setListener { state, i, e, eventName ->
            handleSpineEvent(state, i, e, eventName)
        }
    }

    // Spine events named "snd_<name>" play the sound "<name>.ogg"
    private fun handleSpineEvent(state: SpineAnimationState, i: Int, entry: SpineTrackEntry, eventName: String) {
        // Any other value of i, or any name without the prefix, is ignored; substring(4) strips
        // exactly the four prefix characters.
        if (i == 5 && eventName.startsWith("snd_")) {
            val soundName = eventName.substring(4)
            soundPlayer.play("$soundName.ogg")
        }
    }

    /**
     * Hand 1 gets the same offset and 130 degree rotation that setShovelPrimaryUp uses on hand 0.
     */
    private fun setShovelSecondaryUp(z: Boolean) {
        if (z == shovelSecondaryUp) return
        shovelSecondaryUp = z
        if (z) {
            val offset = Vec2(-65f, 55f).rotate(-130f)
            human.attachItemToHand(1, 0, "shovel", null, 0.0f, 1.0f, offset, Vec2(0f), 0.0f, 130.0f)
        } else {
            human.removeItem("shovel")
        }
    }

    private fun setShovelPrimaryUp(z: Boolean) {
        if (z == shovelPrimaryUp) return
        shovelPrimaryUp = z
        if (z) {
            val offset = Vec2(-65f, 55f).rotate(-130f)
            human.attachItemToHand(0, 0, "shovel", null, 0.0f, 1.0f, offset, Vec2(0f), 0.0f, 130.0f)
        } else {
            human.removeItem("shovel")
        }
    }

    /**
     * The chest goes to hand 0, slot 2, raised 10 units.
     */
    private fun setChestUp(z: Boolean) {
        if (z == chestVisible) return
        chestVisible = z
        if (z) {
            human.attachItemToHand(0, 2, "chest", null, 0.0f, 1.0f, Vec2(0f, 10f))
        } else {
            human.removeItem("chest")
        }
    }

    fun onRainEvent(event: Event) {
        if (event.getType() == "rain") {
            raining = true
            // The run mode is queued behind any pending commands; the raining flag ends the
            // current Dig on its next update.
            addCommand(SetModeCommand("run"))
        }
    }

    override fun onEnter() {
        // Only the first entry of spine.animationNames is checked, so digging means "diging/dig"
        // is that first entry.
        val isDigging = listOf("diging/dig").contains(spine.animationNames[0])
        // Rain or more than 180 seconds overrides the phase: finish digging, walk back to the
        // variant point, exit through the door and finish.
        if (raining || elapsedSeconds > 180.0f) {
            addCommand(PlayAnimation("diging/dig_finish2"))
            addCommand(ShowSpade(true))
            addCommand(MoveAction(variant, MoveAction.MoveType.MOVE))
            addCommand(PoseAction(2))
            addCommand(WaitDoorCommand())
            addCommand(createExitCommand())
            addCommand(FinishCommand())
            return
        }
        when (phase) {
            0 -> {
                // Not yet digging, so the shovel is lowered, the start animation plays, a new line
                // begins and a 10-unit stroke is queued.
                if (!isDigging) {
                    addCommand(ShowSpade(false))
                    addCommand(PlayAnimation("diging/dig_start2"))
                    addCommand(BeginLine())
                    addCommand(Dig(10))
                    return
                }
                // One time in five a chest is dug up and the actor leaves with it.
                if (random.nextInt(5) == 0) {
                    addCommand(Treasure())
                    addCommand(MoveAction(variant, MoveAction.MoveType.MOVE))
                    addCommand(PoseAction(2))
                    addCommand(WaitDoorCommand())
                    addCommand(createExitCommand())
                    addCommand(FinishCommand())
                    return
                }
                // The sweat chance falls as walk progress rises, e.g. progress 0.75 gives
                // sqrt(0.25) = 0.5, and progress 0 always sweats.
                val threshold = sqrt(1.0f - walkBehavior.getProgress())
                val sweat = if (random.nextFloat() < threshold) 1 else 0
                val dx = actor.worldX - lastPosition.toArray()[0]
                // More than 125 units right of the line start queues Turn(1), and more than 125
                // units left queues Turn(2) in the next branch, each starting a new line.
                if (dx > 0f && abs(dx) > 125.0f) {
                    if (sweat != 0) {
                        addCommand(PlayAnimation("diging/dig_sweat"))
                    }
                    addCommand(Turn(1))
                    addCommand(BeginLine())
                    addCommand(Dig(10))
                    return
                }
                if (dx < 0f && abs(dx) > 125.0f) {
                    if (sweat != 0) {
                        addCommand(PlayAnimation("diging/dig_sweat"))
                    }
                    addCommand(Turn(2))
                    addCommand(BeginLine())
                    addCommand(Dig(10))
                    return
                }
                // Sweating splits the 140-unit stroke into 75 and 65, because each Dig measures
                // from its own start point.
                if (sweat != 0) {
                    addCommand(Dig(75))
                    addCommand(PlayAnimation("diging/dig_sweat"))
                    addCommand(Dig(65))
                    return
                }
                addCommand(Dig(140))
                return
            }
            1 -> {
                // Phase 1 never returns to onEnter's digging branches: it starts, digs 10 units,
                // runs one of four deep-hole endings and leaves.
                addCommand(ShowSpade(false))
                addCommand(PlayAnimation("diging/dig_start2"))
                addCommand(BeginLine())
                addCommand(Dig(10))
                val stage = random.nextInt(4)
                addCommand(DigDeep(stage))
                addCommand(MoveAction(variant, MoveAction.MoveType.MOVE))
                addCommand(PoseAction(2))
                addCommand(WaitDoorCommand())
                addCommand(createExitCommand())
                addCommand(FinishCommand())
                return
            }
            else -> return
        }
    }

    override fun onEvent(o: Any?) {
        // Any payload other than an Event throws ClassCastException at this cast.
        onRainEvent(o as Event)
    }

    /**
     * Plays one animation once on track 0, and update hands the track wait to waitTrack.
     */
    inner class PlayAnimation(private val animName: String) : ScriptCommand() {

        private val label = "action($animName)"

        override fun describe(): String = label

        override fun execute() {
            activityMixer.play(0, animName, false)
        }

        override fun update(dt: Float) {
            waitTrack(0, dt)
        }
    }

    inner class Dig(private val count: Int) : ScriptCommand() {

        private val label = "digs($count)"

        override fun describe(): String = label

        /**
         * Each stroke restarts from the actor's current position and plays the looping dig with
         * the sound listener attached.
         */
        override fun execute() {
            targetPoint = worldPosition
            val entry = activityMixer.play(0, "diging/dig", true)
            attachListener(entry)
        }

        override fun update(dt: Float) {
            val dir = DirectionUtil.toSign(direction)
            val speed = spine.currentTrackSpeed
            // A zero speed uses a fixed smoothing time of 6.0 instead of the configured one.
            val duration = if (speed > 0f) actorConfig.getSmoothTime() else 6.0f
            actorConfig.approach(Vec2(speed * dir, 0.0f), duration, dt)
            val distance = abs(actor.worldX - targetPoint.toArray()[0])
            // With count 10 and a start at x 200, the stroke ends once x is at or beyond 190 or
            // 210.
            if (raining || elapsedSeconds > 180.0f || distance >= count) {
                finish()
            }
        }
    }

    inner class Treasure : ScriptCommand() {

        private val label = "treasure"

        override fun describe(): String = label

        override fun execute() {
            activityMixer.play(0, "diging/dig_treasure", false)
        }

        override fun update(dt: Float) {
            // The block passed to waitTrack attaches the chest to hand 0.
            waitTrack(0, dt) {
                setChestUp(true)
            }
        }
    }

    inner class BeginLine : ScriptCommand() {

        private val label = "beginLine"

        override fun describe(): String = label

        /**
         * Records the line start and finishes at once, so it takes no time in the queue.
         */
        override fun execute() {
            lastPosition = worldPosition
            finish()
        }
    }

    inner class DigDeep(private val stage: Int) : ScriptCommand() {

        private val label = "digDeep"

        override fun describe(): String = label

        override fun execute() {
            val entry = activityMixer.play(0, "diging/dig_hole", false)
            attachListener(entry)
            // The overlay faces the same way as the actor and switches animations without
            // blending.
            spineAdd?.direction = actor.direction
            findSpineObject()?.setDefaultMix(0.0f)
            findSpineObject()?.setAnimation(0, "dig_hole", false)
            // Each stage chains its ending to the completion of dig_hole: 0 climbs out, 1 throws
            // out oil and starts the jet, 2 brings up treasure, 3 leaves the shovel in the hole;
            // stages 0 to 2 remove the shovel.
            when (stage) {
                0 -> entry?.runOnComplete {
                    activityMixer.play(0, "diging/climb_out", false)
                    setShovelPrimaryUp(false)
                }
                1 -> entry?.runOnComplete {
                    activityMixer.play(0, "diging/throw_out_oil", false)
                    activityMixer.play(0, "mini_scene/scratch_head", false, true)
                    findSpineObject()?.setAnimation(0, "oil_jet", false)
                    setShovelPrimaryUp(false)
                }
                2 -> entry?.runOnComplete {
                    val track = activityMixer.play(0, "diging/throw_out_treasure", false)
                    attachListener(track)
                    activityMixer.play(0, "diging/climb_out_treasure", false, true)
                    activityMixer.play(0, "diging/hole_treasure", false, true)
                    setShovelPrimaryUp(false)
                }
                3 -> entry?.runOnComplete {
                    val track = activityMixer.play(0, "diging/throw_out_shovel", false)
                    attachListener(track)
                    activityMixer.play(0, "diging/climb_out_shovel", false, true)
                    val hole = activityMixer.play(0, "diging/hole_shovel", false, true)
                    attachListener(hole)
                }
            }
        }

        override fun update(dt: Float) {
            // The overlay is shown and moved onto the actor every frame, 4 units higher in y.
            spineAdd?.setVisible(true)
            spineAdd?.worldX = actor.worldX
            spineAdd?.worldY = actor.worldY + 4.0f
            spineAdd?.worldZ = actor.worldZ
            waitTrack(0, dt) {
                fading = true
                // In the waitTrack block, stage 2 attaches the chest and stage 3 sets both shovel
                // flags, while fading starts in every stage.
                when (stage) {
                    2 -> setChestUp(true)
                    3 -> {
                        setShovelPrimaryUp(true)
                        setShovelSecondaryUp(true)
                    }
                }
            }
        }
    }

    inner class ShowSpade(private val show: Boolean) : ScriptCommand() {

        private val label = "showSpade($show)"

        override fun describe(): String = label

        /**
         * Attaches or removes the primary shovel and finishes at once.
         */
        override fun execute() {
            setShovelPrimaryUp(show)
            finish()
        }
    }
}
