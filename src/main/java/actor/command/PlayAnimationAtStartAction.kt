package actor.command

/**
 * Always starts the animation from track time zero, forcing a restart.
 */
open class PlayAnimationAtStartAction : PlayAnimationAction {
    constructor(animName: String, queue: Boolean = false, loop: Boolean = false) : super(animName, queue, loop) {
        startTime = 0f
    }
}
