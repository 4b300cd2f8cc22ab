package app.horse

import landscape.spine.SpineActor
import rs.lib.mp.gl.actor.Actor
import script.ActivityEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/** A landscape actor's x in its parent, as the horse's scenes move it ([LandscapeActor.setScreenX]). */
var Actor.screenX: Float
    get() = x
    set(value) = (this as LandscapeActor).setScreenX(value)

/** A landscape actor's width on the screen. */
val Actor.screenWidth: Float
    get() = (this as LandscapeActor).getScreenWidth()

/** Runs [script] once the actor is loaded (as [SpineActor.runScriptLoaded]). */
fun SpineActor.runSpineScript(script: ActivityEvent) = runScriptLoaded(script)
