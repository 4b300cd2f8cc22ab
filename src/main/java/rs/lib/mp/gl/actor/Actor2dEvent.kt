package rs.lib.mp.gl.actor

import rs.core.event.Event

/** An event of an [actor], e.g. "exit" when it has left the scene. */
class Actor2dEvent(type: String, val actor: Actor) : Event(type, actor)
