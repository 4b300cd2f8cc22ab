/*
 * onStart puts the cat in the sit pose and plays the sitting clip. onEnter then advances the
 * script without queuing anything more.
 */
package app.scene.first

import animal.CatPose
import app.scene.CatBase

/** The cat's first way to rest: it sits down and sits a while. */
class FirstAction : CatBase() {
    override fun onStart() {
        playPose(CatPose.SIT)
        playAnimation("sit/default")
    }

    override fun onEnter() {
        advanceScript()
    }
}
