/*
 * Queues the rotation clip only when the human faces another angle, then a callback that sets its
 * stand at the angle. On enter it calls advanceScript.
 */
package app.commands

/**
 * Turns a human on the spot to face [angle] (degrees, one of the eight directions, 0 to the side
 * it faces), then it stands there.
 */
class RotateHumanCommand(private val angle: Int) : ScriptHuman("rotateHuman") {
    override fun onStart() {
        if (human.getFacingAngle() != angle) addPlayAnimation("rotation/0")
        addCallback { spine.setStand(angle) }
    }

    override fun onEnter() {
        advanceScript()
    }
}
