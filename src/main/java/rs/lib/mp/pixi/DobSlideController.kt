/*
 * Slides a display object along one edge of a bounding box with a 150 ms x or y animation, either
 * in from outside the box or out of it. Callers set box before calling slide, may choose side and
 * mode first, and listen on the onFinish signal. When the animation ends, its listener clears the
 * sliding flag, dispatches the shared finish event and, for SLIDE_OUT, hides the object. A new
 * slide cancels the previous animation, and dispose cancels it and removes its listeners.
 */
package rs.lib.mp.pixi

import animation.Animation
import animation.AnimationListener
import animation.FloatAnimation
import geom.Rectangle
import rs.core.event.Event
import rs.core.event.EventSignal
import tween.DobAnimations

class DobSlideController(dob: DisplayObject) {
    private val dob = dob
    private var onFinish = EventSignal()
    /**
     * Must be assigned before slide runs with side 0, 2 or 4, since those paths read its width or
     * height.
     */
    lateinit var box: Rectangle
    /**
     * Compared against SLIDE_TO_OPPOSITE and SLIDE_OUT; any other value slides the object out to
     * the edge position without hiding it.
     */
    private var mode = 1

    /**
     * 0 picks the closest side, 1 left, 2 right, 3 top, 4 bottom
     */
    private var side = 0

    private var animator: FloatAnimation? = null

    private var sliding = false

    private val finishEvent = SlideEventHandler()

    fun dispose() {
        val slideAnim = animator
        if (slideAnim != null) {
            slideAnim.cancel()
            slideAnim.removeAllListeners()
        }
        animator = null
    }

    fun getMode(): Int {
        return mode
    }

    fun getOnFinish(): EventSignal {
        return onFinish
    }

    fun isSliding(): Boolean {
        return sliding
    }

    fun setSide(value: Int) {
        side = value
    }

    fun setMode(value: Int) {
        mode = value
    }

    fun slide() {
        val slideAnim = animator
        if (slideAnim != null && slideAnim.isRunning()) {
            slideAnim.cancel()
        }
        val s = dob.stage
        // An object that is not on a stage is not animated, and listeners are told at once that
        // the slide finished.
        if (s == null) {
            onFinish.dispatch(finishEvent)
            return
        }
        sliding = true

        var type = side
        // The smallest candidate value chooses the side; the comparisons are strict, so on a tie
        // the earlier side in the order left, right, top, bottom wins.
        if (type == 0) {
            type = 1

            var min = DobUtil.getWidth(dob)
            var v = dob.x + DobUtil.getWidth(dob)
            if (v < min) {
                min = v
                type = 2
            }
            // top
            v = dob.y
            if (v < min) {
                min = v
                type = 3
            }
            // bottom
            val h = box.height.toFloat()
            v = h - (dob.y + DobUtil.getHeight(dob))
            if (v < min) {
                min = v
                type = 4
            }
        }

        var x = 0f
        var y = 0f
        // The value computed here is an end position past the chosen edge; for type 4 the object's
        // top is placed at the box's bottom edge.
        when (type) {
            1 -> {
                // left
                x = -(dob.x + DobUtil.getWidth(dob))
            }
            2 -> {
                // right
                x = box.width - dob.x
            }
            3 -> {
                // top
                y = -(dob.y + DobUtil.getHeight(dob))
            }
            4 -> {
                // bottom
                y = box.height.toFloat()
            }
        }
        val isHorizontal = type == 1 || type == 2
        // Sliding in: the object jumps to the edge position and the animation target becomes its
        // current coordinate. For example, with dob.x = 40 and width 100 sliding left, dob.x
        // becomes -140 and the animation brings it back to 40.
        if (mode == SLIDE_TO_OPPOSITE) {
            val v = if (isHorizontal) {
                val v = dob.x
                dob.x = x
                v
            } else {
                val v = dob.y
                dob.y = y
                v
            }
            if (isHorizontal) {
                x = v
            } else {
                y = v
            }
        }
        animator?.cancel()
        val anim: FloatAnimation
        if (isHorizontal) {
            anim = DobAnimations.createXAnimation(dob)
        } else {
            anim = DobAnimations.createYAnimation(dob)
            // The animation target is always read from x, so the vertical result is copied there.
            x = y
        }
        animator = anim
        anim.setDuration(150)
        anim.addListener(object: AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                sliding = false
                onFinish.dispatch(finishEvent)
                if (mode == DobSlideController.SLIDE_OUT) {
                    dob.isVisible = false
                }
            }
        })
        // Made visible before starting, so an object hidden by an earlier SLIDE_OUT can slide back
        // in.
        dob.isVisible = true
        anim.setTo(x)
        anim.start()
    }

    /**
     * Event sent on onFinish; one instance is created per controller and reused for every
     * dispatch.
     */
    inner class SlideEventHandler : Event("DobSlideController") {
        private val controller: DobSlideController = this@DobSlideController
    }

    companion object {
        const val SLIDE_TO_OPPOSITE = 1

        /**
         * The object is hidden when the slide ends
         */
        const val SLIDE_OUT = 2
    }
}
