/*
 * Maps a landscape id to a class name through a fixed table, then builds that class by reflection
 * with its constructor that takes no arguments. Adding a landscape means adding a table entry and
 * a class with such a constructor.
 */
package app.gesture.scroll

/**
 * The landscape classes, by the last part of the landscape id ("village" for an id ending in
 * ".village"): the village's two ids, the ones yo.lib.mp.model.LandscapeManagerKt picks its
 * default from (phone and tablet), end in "village" and "village2". A class is looked up by name,
 * so an id whose class is not built fails to open.
 */
object Landscapes {
    val classNames = hashMapOf(
        "village" to "village.VillageLandscape",
        "village2" to "village.VillageLandscape",
    )

    /** A new landscape of id [id]; throws ClassNotFoundException when there is no class for it. */
    fun create(id: String): Landscape {
        // With no dot, substringAfterLast returns the whole id, so "village" also matches;
        // "x.village2" looks up "village2".
        val name = classNames[id.substringAfterLast('.')] ?: throw ClassNotFoundException("no landscape class for id $id")
        // ClassNotFoundException is a ReflectiveOperationException, so a missing entry and a
        // failing constructor reach the caller as the same kind of error.
        return Class.forName(name).getDeclaredConstructor().newInstance() as Landscape
    }
}
