/*
 * When built, it adds the holder to the stage and attaches its touch controller. The pause
 * counter's flips drive the holder's play state, so nested pause and resume calls pair up and only
 * the outermost ones change play.
 */
package app.display

import app.gesture.scroll.Landscape
import app.gesture.scroll.LandscapeHolder
import rs.core.severe
import rs.lib.mp.pixi.Stage

/**
 * What a [GlView] shows on its stage: the [landscapeHolder] with the open landscape, which plays
 * while the [pauseCounter] has no pause pending, and whose touch controller takes the stage's
 * gestures.
 */
class Scene(stage: Stage) {
    val landscapeHolder = LandscapeHolder(stage.renderer)

    val pauseCounter = PauseCounter { paused -> landscapeHolder.setPlay(!paused) }

    val landscape: Landscape
        get() = landscapeHolder.landscape

    init {
        stage.addChild(landscapeHolder)
        landscapeHolder.touchController.attach()
    }

    /** Counts pauses asked for: paused while more pauses than resumes; [onChange] says when that flips. */
    class PauseCounter(private val onChange: (paused: Boolean) -> Unit) {
        var count = 0
            private set

        val isPaused: Boolean
            get() = count > 0

        fun pause() {
            // Only the step from 0 to 1 tells onChange: two pauses and one resume leave count 1,
            // still paused.
            if (count++ == 0) onChange(true)
        }

        fun resume() {
            // An extra resume is reported and ignored, so count never goes below 0.
            if (count == 0) return severe("resume without pause")
            if (--count == 0) onChange(false)
        }
    }
}
