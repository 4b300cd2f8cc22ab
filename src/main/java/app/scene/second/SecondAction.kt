/*
 * onStart sets the standing pose and plays the look-around clip. onEnter then advances the script
 * without queuing anything more.
 */
package app.scene.second

import animal.CatPose
import app.scene.CatBase

/** The cat's second way to rest: it stands and looks around. */
class SecondAction : CatBase() {
    override fun onStart() {
        playPose(CatPose.STAND)
        playAnimation("walk/tracks/look_around")
    }

    override fun onEnter() {
        advanceScript()
    }
}
