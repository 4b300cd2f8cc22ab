package rs.lib.mp.gl.actor

/** The actor, as older code names it. */
typealias GlActor = Actor
