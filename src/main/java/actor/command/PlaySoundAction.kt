package actor.command

/**
 * Plays a sound once and finishes immediately. A startPosition of 0 plays it without position, and
 * any other value plays it at that position.
 */
open class PlaySoundAction(private val soundPath: String) : ScriptCommand() {

    override fun describe(): String {
        return description
    }

    override fun execute() {
        if (startPosition == 0L)
            scene.gameContext.soundManager.play(soundPath, false, volume)
        else
            scene.gameContext.soundManager.playAt(startPosition, soundPath, false, volume)
        finish()
    }

    private val description = "playSound($soundPath)"

    var startPosition: Long = 0L
    var volume = 1f
}
