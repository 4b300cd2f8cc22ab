package app.scene

import animal.AnimalWalkActivity
import collection.MathUtils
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
 * the levels its scenes put it on.
 */
class VillagerTask : CatBase() {
    override fun onStart() {
        spine.onExit.add(::onExited)
        prepareEntry()
        walkToTarget()
    }

    override fun onEnter() {
        if (Random.nextFloat() < 0.5f) {
            addActivity(CatRestBehavior())
        } else {
            addActivity(AnimalWalkActivity(cat.worldX + MathUtils.randomRange(50f, 200f) * DirectionUtil.toSign(cat.direction)))
        }
    }

    override fun onExit() {
        spine.onExit.remove(::onExited)
    }

    private fun onExited(e: Actor2dEvent) {
        turnToLevel(MathUtils.randomElement(arrayOf(LocationKind.BACKYARD, LocationKind.BENCH)))
    }
}
