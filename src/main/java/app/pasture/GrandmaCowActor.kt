/*
 * A cow actor that enters from just outside the view, then either walks forward or waits, and
 * answers the "activity_milking" request by heading to a milking target. spawn adds the animal to
 * the container if needed, picks a random heading and sets the start position from the opposite
 * side's off-view x. resolveActivity either starts milking at once when flag 1 is set, or queues a
 * walk and starts milking in a callback once that walk ends. onStart subscribes onExited to the
 * spine's exit event, and doStart unsubscribes it, so exit handling only runs between those two
 * calls.
 */
package app.pasture

import animal.AnimalWalkActivity
import animal.GoToTargetActivity
import actor.command.DelayCommand
import actor.command.GoCommand
import actor.command.MoveAction
import actor.command.StayCommand
import app.scene2.GrandmaCowMilking
import geom.Vec2
import kotlin.random.Random
import collection.MathUtils
import nav.DirectionUtil
import rs.lib.mp.gl.actor.Actor2dEvent
import village.ActivityResult
import village.map.VillageLevel

class GrandmaCowActor(
    private val onStartCallback: ((GrandmaCowActor) -> Unit)?,
) : CowBehavior() {

    private var pendingActivityId: String? = null

    private fun walkAway() {
        val direction = animal.direction
        turnToDirection(levelId, direction)
    }

    fun spawn() {
        if (animal.parent == null) {
            gameContext.actorContainer.addChild(animal)
        }
        cow.levelId = spineConfig.firstLevel.levelId2
        // Heading is 1 or 2 with equal odds; the position comes from the opposite heading's
        // off-view x.
        cow.direction = if (Random.nextBoolean()) 1 else 2
        // Place the actor just outside the viewport
        actor.worldX = spine.getOffViewportWorldX(DirectionUtil.opposite(cow.direction))
    }

    fun setPendingActivityId(id: String?) {
        pendingActivityId = id
    }

    override fun resolveActivity(id: String): ActivityResult {
        // A busy cow rejects every id before matching; ids other than milking return PASS.
        if (cow.isBusy) return ActivityResult.REJECT
        when (id) {
            "activity_milking" -> {
                val ga = gameContext.landscape.interaction as GrandmaCowMilking
                val actor = this

                // With flag 1 the walk is skipped: the cow is set to x 0 facing 2 and milking
                // starts at phase 1.
                if (hasFlag(1)) {
                    cow.worldX = 0f
                    cow.direction = 2
                    shutdownChain()
                    val it = GoToTargetActivity(ga.GoToMilkingTarget())
                    it.startAnimation = id
                    it.startPhase = 1
                    actor.startActivity(it)
                    return ActivityResult.ACCEPT
                }

                cow.activity = id
                shutdownChain()
                // Tests whether x 0 lies ahead along the heading: with a sign of +1, worldX -30
                // gives -30 < 0, so it walks to 0; worldX 30 gives 30, so it walks off view
                // instead.
                if ((cow.worldX - 0.0f) * DirectionUtil.toSign(cow.direction) < 0.0f) {
                    actor.addCommand(GoCommand(0f))
                } else {
                    actor.addCommand(GoCommand(cow.getOffViewportWorldX(direction)))
                }
                // Runs after the queued walk; it throws unless the level is BACKYARD, then resets
                // to x 0 facing 2 before milking.
                addCallback { _ ->
                    if (cow.levelId != VillageLevel.LocationKind.BACKYARD) {
                        error("Check failed.")
                    }
                    cow.worldX = 0f
                    cow.direction = 2
                    val it = GoToTargetActivity(ga.GoToMilkingTarget())
                    it.startAnimation = id
                    actor.startActivity(it)
                }
                return ActivityResult.ACCEPT
            }
        }
        return ActivityResult.PASS
    }

    override fun onEnter() {
        val rng = Random
        // 80% of entries walk 50 to 200 units along the heading, e.g. x 100, sign -1, offset 120
        // gives target -20; the rest wait.
        if (rng.nextFloat() < 0.8f) {
            val walk = AnimalWalkActivity(
                cow.worldX + MathUtils.randomRange(50f, 200f) * DirectionUtil.toSign(cow.direction)
            )
            startActivity(walk)
        } else {
            val wait = WakeTimer()
            // nextInt's upper bound is exclusive, so the delay is always 1.
            wait.setDelay(rng.nextInt(1, 2))
            startActivity(wait)
        }
    }

    override val walkRunAnimations: Set<String>
        get() = super.walkRunAnimations + setOf("pasture/default_1_step", "pasture/default_2_step")

    override fun onUpdate(delta: Long) {
        super.onUpdate(delta)
        // Converts the millisecond delta to seconds for applyForce.
        val d = delta * 0.001f
        val current = commandQueue.currentCommand
        if (current is DelayCommand) {
            actorConfig.applyForce(Vec2(0.0f), 6.0f, d)
            cow.state = Cow.StepState.RIGHT_STEP
        }
        val cls = commandQueue.currentCommandType
        // Returns early unless the current command is a MoveAction type or a StayCommand.
        if (cls != MoveAction::class && !(commandQueue.currentCommand is StayCommand)) {
            return
        }
        cow.state = Cow.StepState.RIGHT_STEP
    }

    override fun onStart() {
        cow.state = Cow.StepState.LEFT_STEP
        spine.onExit.add(::onExited)
    }

    override fun doStart() {
        super.doStart()
        actor.isVisible = false
        animationSpeed = approachTime
        // Removing the handler here pairs with its addition in onStart.
        spine.onExit.remove(::onExited)
        onStartCallback?.invoke(this)
    }

    fun onExited(e: Actor2dEvent) {
        animal.isVisible = false
        walkAway()
    }

    companion object {
        private val defaultSize: ClosedFloatingPointRange<Float> = 8f..12f
        val size: ClosedFloatingPointRange<Float> get() = defaultSize
    }

    /** Puts the cow just outside the view, from where it walks in ([spawn]). */
    fun placeOffscreen() = spawn()
}
