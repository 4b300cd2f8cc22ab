package village

import app.gesture.scroll.ActorView
import app.gesture.scroll.Landscape

/**
 * Stand-in for the village landscape of VillageLandscape.kt, which waits for its parts (balloons,
 * birds, sprites, house, weather layer...): until they are written, the script layer runs on this
 * one, with the same view and an arena whose actor container is in the view. The depths are the
 * first-commit file's (house at BASE_X + 440, its front 130 nearer).
 */
class VillageLandscape : Landscape() {
    lateinit var arena: VillageArena

    override fun doInit() {
        val view = ActorView(this)
        view.setDepthRange(15f, 2f)
        view.setAspectRatio(2.0833333f)
        view.setZoom(1f)
        view.setFocalLength(1200f)
        this.view = view
        arena = VillageArena()
        arena.landscape = this
        view.content.getContainer().addChild(arena.actorContainer)
    }

    override fun doBeforeChildrenDispose() {
        arena.disposed = true
        super.doBeforeChildrenDispose()
    }

    companion object {
        private const val BASE_X = 780f
        private const val HOUSE_X = BASE_X + 440

        /** The depth of the house's front, where its door opens. */
        const val shedX = HOUSE_X - 130

        /** The depth of the house's edge. */
        const val houseEdgeX = HOUSE_X - 2

        /** The depth actors in front of the house may not pass. */
        @JvmStatic
        fun getBoundaryZ(): Float = shedX

        /** The depth of the house door: the house's front. */
        @JvmStatic
        fun getDoorZ(): Float = shedX

        /** The pseudo depth of the house's edge, and the one that draws an actor in front of it. */
        const val homePseudoZ = houseEdgeX

        const val frontPseudoZ = houseEdgeX + 1f

        /** The depth of the house, which the cat on its roof is drawn against. */
        @JvmStatic
        fun basePseudoZ(): Float = HOUSE_X
    }
}
