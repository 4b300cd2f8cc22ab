/*
 * Lets grandpa stroll a route of nodes about the house, stopping for short idle animations. He
 * goes home once the scene has run 90 seconds, or when it rains. onStart picks the route and where
 * he appears. Each onEnter then queues either the way home or another pose along the route with
 * two to four mini scenes. The mini scenes slow as the walk intensity grows, and a rain listener
 * replaces the queue with opening the umbrella and going home.
 */
package app.grandpa

import actor.command.FinishCommand
import actor.command.PlayAnimationAction
import actor.command.PoseAction
import actor.command.WaitDoorCommand
import collection.ShuffleBag
import events.EventBus

class GrandpaWanderScene : BaseScene("grandpa_wander"), EventBus.EventListener {

    private lateinit var points: Array<Int>
    private val random3 = ShuffleBag(2)

    private val miniScenes = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/scratch_beard",
        "mini_scene/scratch_head",
        "mini_scene/pluck_a_flower",
        "mini_scene/thinkig_like_steve",
        "mini_scene/sweat"
    )

    private var ambientScale = 1f

    override fun onEnter() {
        if (elapsedSeconds > 90f) {
            addCommand(PoseAction(2))
            addCommand(WaitDoorCommand())
            addCommand(homeInState)
            addCommand(FinishCommand())
        } else {
            addCommand(PoseAction(points))
            // With sweating, a 30% chance each time: nextFloat must be above 0.7.
            if (walkBehavior.isSweating && random.nextFloat() > 0.7f) {
                addCommand(PlayAnimationAction("mini_scene/sweat"))
            }

            // nextInt's upper bound is exclusive, so 2 to 4 mini scenes are queued.
            val miniCount = random.nextInt(2, 5)
            repeat(miniCount) {
                // Each mini scene is picked by index from random3 rather than straight from
                // random.
                val miniScene = miniScenes[random3.next(7)]
                addCommand(PlayAnimationAction(miniScene))
            }

            if (walkBehavior.isSweating && random.nextFloat() > 0.7f) {
                addCommand(PlayAnimationAction("mini_scene/sweat"))
            }
        }
    }

    fun handleRainEvent(event: EventBus.Event) {
        if (event.name == "rain" &&
            !listOf(GrandpaActor.HomeInScript::class, FinishCommand::class).contains(commandQueue.currentCommandType)
        ) {
            commandQueue.clear()
            addCommand(UmbrellaOpenAction())
            addCommand(PoseAction(2))
            addCommand(UmbrellaCloseAction())
            addCommand(WaitDoorCommand())
            addCommand(homeInState)
            addCommand(FinishCommand())
        }
    }

    override fun getAnimationSpeedFor(trackIndex: Int, name: String): Float {
        if (miniScenes.contains(name)) {
            return ambientScale
        }
        return super.getAnimationSpeedFor(trackIndex, name)
    }

    override fun onSetup() {
        super.onSetup()
        // Loads the umbrella skeleton that the rain's UmbrellaOpenAction attaches.
        playUmbrellaAnim()
    }

    override fun onDispose() {
        super.onDispose()
        eventBus.removeListener(this)
    }

    override fun getRotationAnim(walkAnim: String, curvature: Boolean): String? {
        // Straight mini scenes, and all other animations, fall through to the base rotation.
        if (miniScenes.contains(walkAnim) && curvature) return "rotation/0"
        return super.getRotationAnim(walkAnim, curvature)
    }

    override fun onStart() {
        spine.defaultScale = 0.65f
        // One of two routes, with even odds; onEnter poses along it, so onStart must run first.
        points = if (random.nextBoolean()) arrayOf(8, 9, 34, 2, 3, 18) else arrayOf(1, 23, 0, 5)
        if (hasFlag(1)) {
            // With flag 1 he appears at once at a random node of the route instead of coming out
            // of the house.
            spawnAtPoint(points.random())

        } else {
            spawn()

            startWalk()
            if (walkBehavior.active && !human.hasAnyItemSlot()) {
                addCommand(StretchAction())
            }
        }
        super.onStart()
        eventBus.addListener("rain", this)
    }

    override fun onUpdate(speed: Long) {
        // mini scenes slow down from 0.7 to 0.5 as the walk intensity grows
        ambientScale = 0.7f + (0.5f - 0.7f) * walkBehavior.intensity
        super.onUpdate(speed)
    }

    override fun onEvent(o: Any?) {
        handleRainEvent(o as EventBus.Event)
    }

    companion object {
    }
}
