/*
 * Setter-style wrappers for sound actions, and screen-space helpers for spine actors. getScreenX
 * and setScreenX convert between image x and world x through the landscape camera at the actor's
 * current worldZ, and leave depth unchanged.
 */
package app.scene2

import actor.command.PlaySoundAction
import landscape.spine.SpineActor

/** Starts the sound [ms] milliseconds into it. */
fun PlaySoundAction.setStartPosition(ms: Long) {
    startPosition = ms
}

/** Plays the sound at [value] of full volume. */
fun PlaySoundAction.setVolume(value: Float) {
    volume = value
}

/** The actor's x on the landscape image, at its depth. */
fun SpineActor.getScreenX(): Float = landscapeView.camera.projectX(worldX, worldZ)

/** Moves the actor to the image x [x], at its depth. */
fun SpineActor.setScreenX(x: Float) {
    worldX = landscapeView.camera.imageToWorldX(x, worldZ)
}

/** The scale the actor is drawn at ([SpineActor.screenScale]). */
fun SpineActor.getScreenScale(): Float = screenScale

/** Loops [name] on the base track at once. */
fun SpineActor.setAnimation(name: String) {
    // Replaces at once whatever plays on track 0.
    spine.setAnimation(0, name, true)
}
