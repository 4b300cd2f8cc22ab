package app.scene

import landscape.spine.SpineActor

/** Queues playing [name] on the cat's base track (as addPlayAnimation). */
fun CatBase.addAnimation(name: String) = addPlayAnimation(name)

/** Queues playing [name] on the cat's base track (as addPlayAnimation). */
fun CatBase.playAnimationQueued(name: String) = addPlayAnimation(name)

/**
 * Queues playing the cue [name], the cat's part in a scene with another actor
 * (as addPlayAnimation).
 */
fun CatBase.playCueAnimation(name: String) = addPlayAnimation(name)

/** The cat's spine actor (the script's spine). */
fun CatBase.actor(): SpineActor = spine
