/*
 * Takes an id as native when LandscapeInfo.isLocal rejects it and its text after the last dot (the
 * whole id when it has no dot) is one of Landscapes.classNames.
 */
package yo.lib.mp.model.landscape

import app.gesture.scroll.Landscapes

/** The landscapes built into the app (drawn by its own classes), not photos nor the user's files. */
object NativeLandscapeIds {
    fun isNative(id: String): Boolean = !LandscapeInfo.isLocal(id) && id.substringAfterLast('.') in Landscapes.classNames
}
