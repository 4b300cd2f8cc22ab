/*
 * Scripts grandpa sitting on the bench and feeding chickens. onStart disables walking, claims the
 * bench, queues a walk to the seat, a sit and a feeding animation, then subscribes to "rain".
 * onEnter either queues one more idle from the weighted playlist or, after rain or past 120
 * seconds, queues the get-up, pose, door wait, settings and finish commands. A rain event sets the
 * flag that onEnter reads and switches to run mode. FeedChickenAction and canFeedChicken share
 * state so that feeding fires at most once per playback.
 */
package app.grandpa

import actor.command.FinishCommand
import actor.command.MoveAction
import actor.command.PoseAction
import actor.command.ScriptCommand
import actor.command.SetModeCommand
import actor.command.WaitDoorCommand
import collection.Playlist
import events.EventBus
import events.EventBus.Event
import geom.Vec2
import landscape.spine.AnimationParams

class GrandpaBenchChickenFeed : BaseScene("grandpa_bench_chicken_feed"), EventBus.Listener<Event> {
    /**
     * Set by onRain; once true, onEnter stops queueing idles and queues the exit sequence instead.
     */
    private var rained = false
    /**
     * FeedChickenAction clears this after feeding and sets it again in execute, so feed is called
     * at most once per playback.
     */
    private var canFeedChicken = true
    /**
     * Index 0 is the sit animation used by SitAction and GetUpAction; index 3 is the feeding
     * animation queued in onStart.
     */
    private val benchAnimations = arrayOf(
        "bench/bench_sit",
        "bench/bench_idle_1",
        "bench/bench_idle_2",
        "bench/bench_idle_feed_chicken",
    )
    /**
     * Each idle is paired with a weight; the feeding idle carries twice the weight of each of the
     * other two.
     */
    private val idleSequence = Playlist(
        arrayOf(
            1f to "bench/bench_idle_1",
            1f to "bench/bench_idle_2",
            2f to "bench/bench_idle_feed_chicken",
        )
    )

    override fun onEnter() {
        // The scene keeps idling at exactly 120 seconds and starts the exit only once the time is
        // strictly above it.
        if (!rained && !(elapsedSeconds > 120f)) {
            addCommand(FeedChickenAction(idleSequence.next()))
            return
        }
        addCommand(GetUpAction()) // stand up animation
        addCommand(PoseAction(2))
        addCommand(WaitDoorCommand())
        addCommand(createSettings())
        addCommand(FinishCommand())
    }

    fun onRain(e: Event) {
        // The name is checked because onEvent forwards every delivered event here.
        if (e.name == "rain") {
            rained = true
            addCommand(SetModeCommand("run"))
        }
    }

    override fun onDispose() {
        super.onDispose()
        // Stops the bus from delivering rain to this scene after disposal.
        eventBus.unsubscribe(this)
    }

    override fun getRotationAnim(walkAnim: String, z: Boolean): String? {
        // For the sit animation the result is "rotation/0" when z is true and otherwise no
        // rotation; other walk animations use the base rule.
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
        setupHuman()
        // The extra Action is queued only while grandpa is at home and the human has not left the
        // house.
        if (grandpa.isAtHome() && !human.hasLeftHouse()) {
            addCommand(Action())
        }

        // The seat's x for this actor, paired with a fixed 65, is used as an offset from node
        // STAND_UP.
        val offset = Vec2(context.seats.getSeatX(actor), 65f)
        val moveAction = MoveAction(STAND_UP, MoveAction.MoveType.MOVE_OFFSET)
        moveAction.offset = offset
        addCommand(moveAction)
        addCommand(SitAction())
        addCommand(FeedChickenAction(benchAnimations[3]))

        // The base onStart runs only after the script commands are queued, and the rain
        // subscription comes last.
        super.onStart()
        eventBus.subscribe("rain", this)
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Replaying the sit animation into itself blends in 0.1 seconds; every other pair uses the
        // base duration.
        if (cur == next && cur == "bench/bench_sit") return 0.1f
        return super.getTransitionDuration(cur, next)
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
            animator.playAnimation(0, AnimationParams(benchAnimations[0], false, false, true))
        }
    }

    inner class FeedChickenAction(private val animName: String) : ScriptCommand() {
        private val description = "action($animName)"

        override fun describe(): String {
            return description
        }

        override fun update(dt: Float) {
            val current = spineActor.trackEntries[0]
            // Feeding fires once the track-0 entry passes half its duration. For example, 1.2 s
            // into a 2 s entry gives 0.6, which is above 0.5. It fires only for the feeding
            // animation and only while canFeedChicken is set.
            if (animName == "bench/bench_idle_feed_chicken" && canFeedChicken && current != null && current.trackTime / current.trackDuration > 0.5f) {
                context.feedChicken.feed(34)
                canFeedChicken = false
            }
            updateWaitTrack(0, dt)
            updateAction(dt)
        }

        override fun execute() {
            // Re-arms feeding for this playback before the animation starts.
            canFeedChicken = true
            animator.play(0, animName, false)
        }
    }

    companion object {
        private const val STAND_UP = 34
    }
}
