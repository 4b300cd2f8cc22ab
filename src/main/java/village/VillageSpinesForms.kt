/*
 * Short extension aliases for the village's spine code: forwards to Signal's once and add, and an
 * assignment of a load task's texture path.
 */
package village

import rs.core.event.Signal
import rs.core.event.SignalListener
import rs.lib.mp.spine.SpineLoadTask

/** [Signal.once], as the village's spines wait for an actor's load. */
fun <T> Signal<T>.t(listener: (T) -> Unit) = once(listener)

/** [Signal.add], as the village's spines listen to a load's end. */
fun <T> Signal<T>.u(listener: SignalListener<T>) = add(listener)

/** Takes the texture of [path] (in the same folder) instead of the atlas's own. */
fun SpineLoadTask.setTexturePath(path: String) {
    texturePath = path
}
