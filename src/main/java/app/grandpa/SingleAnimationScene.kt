/*
 * Plays one given clip for grandpa through PlayAnimationAction, then stops the actor and hides it.
 * Only when the clip is sleigh/idle does the head turn randomly forward and get custom delays
 * between head animations.
 */
package app.grandpa

import actor.command.PlayAnimationAction
import app.commands.HeadTurnActor as HeadAnimator
import app.head.HeadAnimNames
import util.RandomUtil

class SingleAnimationScene(private val animation: String) : BaseScene("grandpa_single_animation") {
	private val animations = arrayOf("sleigh/idle")

	override fun onStart() {
		addCommand(PlayAnimationAction(animation, false, true))
		val anim = animations[0]
		if (animation == anim) {
			human.setHeadVariation(HeadAnimator.HeadMode.RANDOM_FORWARD)
		}
		stopActor()
		actor.visible = false
	}

	override fun onExit() {
		spine.cancelScript()
	}

	override fun randomHeadDelay(headAnim: String): Float {
		val anim = animations[0]
		if (animation == anim) {
			return when (headAnim) {
				// For sleigh/idle, these two head animations wait 7–14 between runs and every
				// other one waits 1.
				HeadAnimNames.animations[1], "head" -> RandomUtil.randomBetween(7f, 14f)
				else  -> 1f
			}
		}
		return super.randomHeadDelay(headAnim)
	}

	companion object
}
