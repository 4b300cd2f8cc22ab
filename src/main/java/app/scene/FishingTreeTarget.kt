package app.scene

import geom.Vec2
import village.LandscapeScript
import village.ScriptTarget

/** The cat's fishing spot by the fisherman: where it (the actor of [script]) sits when made. */
class FishingTreeTarget(script: LandscapeScript) :
    ScriptTarget(script.actor.worldX, script.actor.worldZ) {
    /** The spot on the ground, as (world x, world z). */
    fun resolve(s: LandscapeScript): Vec2 = getWorldPosition(s)
}
