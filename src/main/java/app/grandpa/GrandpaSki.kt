/*
 * Drives a winter skiing grandpa from one screen edge toward the opposite end node. positionSkier
 * snaps the actor, queues the route and sets the horizontal speed. onSetup starts a chain of
 * track-0 animations whose last entry, on completion, picks the next animation and repeat count
 * while the scene is active. A value callback gives a per-animation push value only inside fixed
 * 30 fps frame windows, and updateSpeed ties the x velocity to the current animation.
 * "beware_road" forces four ski/walk plays and softer pushes until a tractor's "disappear" clears
 * it, and mode "run_through" pins push2 and queues the finish.
 */
package app.grandpa

import actor.command.FinishCommand
import actor.command.IdleCommand
import actor.command.MoveAction
import actor.command.PoseAction
import events.EventBus
import events.EventBus.Event
import geom.Vec2
import landscape.spine.SpineActor
import nav.DirectionUtil
import rs.core.log

class GrandpaSki : BaseScene("grandpa_ski"), EventBus.Listener<Event> {
    /**
     * True from a beware_road event until an actor named "tractor" disappears; it halves the
     * ski/walk push and changes startDelay.
     */
    private var isBewareActive = false
    private var mode: String? = null
    /**
     * The animation most recently queued; updateSpeed reads it to choose the base speed.
     */
    private var currentAnim = "ski/push2"
    /**
     * The order matters only for the random index in pickNextAnim.
     */
    private val skiAnimations = arrayOf("ski/push2", "ski/walk2", "ski/walk")

    override fun onEnter() {
        val spawnDelay = context.scheduler.delayFor(context.defaultNodes)
        setStartDelay(spawnDelay)
        // Actors already right of x 0 start at the right screen edge, and all others start at the
        // left.
        if (actor.worldX > 0.0f) {
            positionSkier(landscapeView.width)
        } else {
            positionSkier(0.0f)
        }
        addCommand(IdleCommand())
    }

    fun handleEvent(e: Event) {
        if (isDebug()) {
            log("===" + actor.name + ".onEvent(" + e.name + ")")
        }

        when (e.name) {
            "beware_road" -> {
                isBewareActive = true
                val current = spineActor.trackEntries[0]
                current?.removeListener()
                setAnimationSequence("ski/walk", 4)
            }

            "disappear" -> {
                // A disappear event with no sender throws instead of being ignored.
                val sender = e.sender ?: throw IllegalStateException("Required value was null.")

                if (sender.actor.name == "tractor") {
                    isBewareActive = false
                }
            }
        }
    }

    override fun onSetup() {
        super.onSetup()
        // Starts the animation chain and sets the matching speed before the scene starts.
        pickNextAnim()
        updateSpeed()
    }

    fun setMode(v: String?) {
        // Read in onStart and pickNextAnim, so it must be set before the scene starts to take
        // effect.
        mode = v
    }

    override fun onDispose() {
        eventBus.unsubscribe(this)
    }

    override fun onEvent(e: Event) {
        handleEvent(e)
    }

    override fun onStart() {
        motion.inertia(SpineActor.InertiaMode.INERTIA)
        motion.defaultScale = 0.5f
        setStartDelay(context.scheduler.delayFor(listOf(24, 47, 23, 5, 0, 1, 48, 21, 22)))
        motion.setWalkEnabled(false)
        // The value comes from the track-0 time per animation name. ski/walk at 0.5 s falls in
        // frames 10..21 (about 0.33 to 0.7 s) and returns 5, or 2.5 while beware is active. Times
        // outside the windows give 0, and unknown names give NaN. checkNotNull throws when track 0
        // is empty.
        spineActor.setValueCallback { name, _ ->
            val trackTime = checkNotNull(spineObject.state.getCurrent(0)).trackTime
            when (name) {
                "ski/walk" -> {
                    if (trackTime in frameSeconds(10..21) || trackTime in frameSeconds(32..46)) {
                        if (isBewareActive) 2.5f else 5.0f
                    } else {
                        0.0f
                    }
                }
                "ski/walk2" -> if (trackTime in frameSeconds(4..14) || trackTime in frameSeconds(33..44)) 8.0f else 0.0f
                "ski/push2" -> if (trackTime in frameSeconds(4..13) || trackTime in frameSeconds(48..60)) 12.0f else 0.0f
                else -> Float.NaN
            }
        }
        // Run-through passes a null outfit; every other mode wears "sport2".
        grandpa.setOutfit(if (mode == "run_through") null else "sport2")
        onEnterDone()

        // Run-through always enters from the left and queues FinishCommand straight after. In
        // other modes nextInt(2) picks either side.
        if (mode == "run_through") {
            positionSkier(0.0f)
            addCommand(FinishCommand())
        } else {
            when (rng.nextInt(2)) {
                0 -> positionSkier(0.0f)
                1 -> positionSkier(landscapeView.width)
            }
        }

        eventBus.subscribe("beware_road", this)
        eventBus.subscribe("disappear", this)
    }

    /**
     * For ski/walk the delay is the gap between worldPosition's second coordinate and its snapped
     * nav point, times 0.1, shifted by -1 in frames 10..21 and +1 in frames 32..43. A gap of 30
     * gives -3 outside both windows and -4 at 0.4 s. While beware is active it is (gap - 20) times
     * -0.1, so a gap of 30 gives -1. An empty track gives 0, and other animations use the base
     * value.
     */
    override val startDelay: Float get() {
        val current = spineObject.state.getCurrent(0) ?: return 0.0f
        val animName = current.animationName
        val offsetSeconds = current.trackTime

        if (animName == "ski/walk") {
            val start = nav.snap(worldPosition)

            if (isBewareActive) {
                return (worldPosition.data()[1] - start.data()[1] - 20.0f) * -0.1f
            }
            val startDelay = (worldPosition.data()[1] - start.data()[1]) * 0.1f

            if (offsetSeconds in frameSeconds(10..21)) {
                return -1.0f - startDelay
            }

            return if (offsetSeconds !in frameSeconds(32..43)) {
                -startDelay
            } else {
                1.0f - startDelay
            }
        }
        return super.startDelay
    }

    override fun isReady(): Boolean {
        // Eligible only in winter, on top of the base conditions.
        return super.isReady() && season == "winter"
    }

    private fun positionSkier(screenX: Float) {
        val screenPos = Vec2(screenX, 0.0f)
        // A screen x beyond half the view width counts as the right side.
        val rightSide = screenX > landscapeView.width * 0.5f

        // Each pass snaps worldZ to the nav point under the actor and moves the spine to screenPos
        // converted into the container's local space.
        for (i in 0 until 5) {
            val world = Vec2(actor.worldX, actor.worldZ)
            val start = nav.snap(world)
            actor.worldZ = start.data()[1]
            val local = container.globalToLocal(screenPos)
            spine.setScreenX(local.data()[0])
        }

        // The actor is shifted 45 units further out on its entry side, faces the other way and
        // routes to the opposite end node with a 50-unit offset.
        if (rightSide) {
            actor.worldX = actor.worldX + 45.0f
            direction = 1
            addCommand(RouteToNodeSkiTask(nav.leftEndNode(), Vec2(-50, 0)))
        } else {
            actor.worldX = actor.worldX - 45.0f
            direction = 2
            addCommand(RouteToNodeSkiTask(nav.rightEndNode(), Vec2(50, 0)))
        }

        updateSpeed()
    }

    private fun updateSpeed() {
        // The x velocity is the direction factor times 0.4 times the base speed; for push2 that is
        // the factor times 4.8.
        val speedDirection = DirectionUtil.directionFactor(direction) * 0.8f * 0.5f
        motion.velocity.data()[2] = 0.0f
        val baseSpeed = when (currentAnim) {
            "ski/push2" -> 12.0f
            "ski/walk2" -> 8.0f
            "ski/walk" -> 5.0f
            else -> 0.0f
        }
        motion.velocity.data()[0] = speedDirection * baseSpeed
    }

    private fun pickNextAnim() {
        // Run-through keeps push2 with nextInt(2) repeats; other modes pick any of the three
        // animations with 2 to 4 repeats.
        if (mode == "run_through") {
            currentAnim = "ski/push2"
            playAnimRepeated(currentAnim, rng.nextInt(2))
        } else {
            val animIndex = rng.nextInt(skiAnimations.size)
            currentAnim = skiAnimations[animIndex]
            val repeats = rng.nextInt(2, 5)
            playAnimRepeated(currentAnim, repeats)
        }
    }

    private fun setAnimationSequence(animName: String, repeatCount: Int) {
        playAnimRepeated(animName, repeatCount)
    }

    /**
     * Queues repeatCount - 1 plays, then one final entry whose completion continues the chain, so
     * a count of 0 or 1 both give a single play. Only the first queued play passes false as the
     * last argument.
     */
    private fun playAnimRepeated(animName: String, repeatCount: Int) {
        currentAnim = animName
        val queued = repeatCount - 1

        for (i in 0 until queued) {
            animator.addAnimation(0, animName, false, i > 0)
        }

        val entry = animator.addAnimation(0, animName, false, true)

        if (entry != null) {
            // Only the final entry continues the chain, so earlier repeats never pick a new
            // animation.
            entry.runOnComplete { onAnimComplete(this) }
        }
    }

    private fun onAnimComplete(scene: GrandpaSki) {
        // Ends the chain once the scene is no longer active.
        if (scene.isActive) {
            scene.pickNextAnim()
        }
    }

    class MoveSkiTask(destination: Int, moveType: MoveAction.MoveType) : MoveAction(destination, moveType) {
        /**
         * Shows the actor and sets the target to where it already stands, reporting success for
         * any state.
         */
        override fun tryStartMove(state: Int): Boolean {
            owner.actor.visible = true
            targetPosition = (Vec2(owner.actor.worldX, owner.actor.worldZ))
            return true
        }

        override fun describe(): String {
            return "moveSki(dst=$destinationIndex, $moveType)"
        }
    }

    class RouteToNodeSkiTask(node: Int, offset: Vec2) : PoseAction(node, offset, true) {
        private val description = "routeToNodeSki($node, $offset)"

        override fun describe(): String {
            return description
        }

        /**
         * Every leg of the route uses MoveSkiTask instead of the default move.
         */
        override fun createMove(node: Int, moveType: MoveAction.MoveType): MoveAction {
            return MoveSkiTask(node, moveType)
        }
    }

    companion object {
        // frame range of a 30 fps animation, in seconds
        private fun frameSeconds(frames: IntRange): ClosedFloatingPointRange<Float> =
            frames.first / 30.0f..frames.last / 30.0f
    }
}
