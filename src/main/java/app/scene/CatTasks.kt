/*
 * VillagerTask drives the cat's everyday loop. onStart listens for the cat leaving the view, sets
 * up its entry and walks it in. Each onEnter then picks the next activity, and onExited chooses
 * the level it returns on. Whether the fishing event is active on the event bus steers every
 * choice toward the bench.
 */
package app.scene

import actor.command.GoCommand
import animal.AnimalWalkActivity
import collection.MathUtils
import geom.Vec2
import nav.DirectionUtil
import rs.lib.mp.gl.actor.Actor2dEvent
import village.map.VillageLevel.LocationKind
import kotlin.random.Random

/** The cat keeps busy where it sits: it yawns and asks the others to play ([CatYawning]). */
typealias BusyTask = CatYawning

/**
 * The cat comes on stage, in from the side of its level, and goes about the village as the cow
 * does: it walks a way ([AnimalWalkActivity]) or rests ([CatRestBehavior]), again and again. Once
 * it has walked off the view it comes back, after its way there, on the backyard or by the bench,
 * the levels its scenes put it on. While grandpa fishes (at the walk graph's point 18, by the
 * bench) it goes to the bench and sits by him ([CatFishing]).
 */
class VillagerTask : CatBase() {
    private val isFishing: Boolean
        get() = eventBus.isActive("fishing")

    override fun onStart() {
        spine.onExit.add(::onExited)
        prepareEntry()
        walkToTarget()
    }

    override fun onEnter() {
        if (isFishing && cat.locationKind == LocationKind.BENCH) {
            // The cat stops 150 units short of node 18's x, at its own depth, and then sits by
            // grandpa.
            addCommand(GoCommand(Vec2(nav.getPoint(18).position.values[0] - 150f, cat.worldZ)))
            addActivity(CatFishing())
        } else if (isFishing) {
            // Off the view first, so that it comes back by the bench.
            addActivity(AnimalWalkActivity(cat.getOffViewportWorldX(cat.direction) + 100f * DirectionUtil.toSign(cat.direction)))
        } else if (Random.nextFloat() < 0.5f) {
            addActivity(CatRestBehavior())
        } else {
            // A walk of 50 to 200 units in the facing direction: with sign +1, worldX 300 and a
            // draw of 120, it ends at 420.
            addActivity(AnimalWalkActivity(cat.worldX + MathUtils.randomRange(50f, 200f) * DirectionUtil.toSign(cat.direction)))
        }
    }

    override fun onExit() {
        spine.onExit.remove(::onExited)
    }

    private fun onExited(e: Actor2dEvent) {
        // While grandpa fishes, the cat always comes back by the bench; otherwise it comes back on
        // the backyard or by the bench, picked at random.
        turnToLevel(if (isFishing) LocationKind.BENCH else MathUtils.randomElement(arrayOf(LocationKind.BACKYARD, LocationKind.BENCH)))
    }
}
