package script

/** A script an actor runs, as the scripts name it. */
typealias ActivityEvent = rs.lib.mp.gl.actor.ActorScript
