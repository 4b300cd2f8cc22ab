package app.gesture.scroll

import rs.core.event.Signal
import rs.core.event.SignalListener
import rs.lib.mp.pixi.PointerController
import rs.lib.mp.pixi.Stage

/** The stage's pointer dispatcher, as the touch controller names it. */
val Stage.touchManager: PointerController
    get() = getTouchManager()

/** Adds a listener of one kind of the events an untyped signal carries (the stage's pans and pinches). */
@Suppress("UNCHECKED_CAST")
fun <T> Signal<Any?>.add(listener: SignalListener<T>) = put(listener, false) { listener.onEvent(it as T) }
