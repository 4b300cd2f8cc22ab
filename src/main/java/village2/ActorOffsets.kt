/*
 * Maps the village grandpa and grandma to fixed horizontal offsets, matching against the arena of
 * the ActorView's VillageLandscape. Every public getter returns the same per-character value.
 */
package village2

import app.gesture.scroll.ActorView
import rs.lib.mp.gl.actor.Actor
import village.VillageCharacter
import village.VillageLandscape

class ActorOffsets(private val view: ActorView) {
    /**
     * Throws ClassCastException at construction if the view's landscape is not a VillageLandscape.
     */
    private val landscape = view.landscape as VillageLandscape

    companion object {
        val offsets = mapOf(
            VillageCharacter.GRANDPA to -40f,
            VillageCharacter.GRANDMA to 33f
        )
    }

    private val villageContext
        get() = landscape.arena

    /**
     * Compares by equality with the arena's current grandpa and grandma; for example grandpa
     * yields -40, and any other actor throws.
     */
    fun getActorOffset(actor: Actor): Float {
        if (actor == villageContext.grandpa) {
            return offsets.getValue(VillageCharacter.GRANDPA)
        }
        if (actor == villageContext.grandma) {
            return offsets.getValue(VillageCharacter.GRANDMA)
        }
        throw IllegalStateException("Unexpected actor")
    }

    /** The x of [actor]'s seat on the bench, from the bench's node (as [getActorOffset]). */
    fun getSpotX(actor: Actor): Float = getActorOffset(actor)

    fun getSeatX(actor: Actor): Float = getActorOffset(actor)

    fun toWorld(actor: Actor): Float = getActorOffset(actor)

    fun offsetX(actor: Actor): Float = getActorOffset(actor)
}
