/*
 * Routes pointer events from a stage to display objects. It finds the topmost interactive object
 * under the pointer and captures it on a down-type action, then sends later events of that gesture
 * to the captured object until action 1 ends the capture. Each delivered event first goes to the
 * general events signal and then bubbles up the parent chain through interactive objects. Drag
 * state, meaning the start point and whether movement passed the touch slop on each axis, is kept
 * between calls; it is reset on the next down and its start point is cleared on up.
 */
package rs.lib.mp.pixi

import kotlin.math.abs
import geom.Vec2 as Vector2
import platform.DisplayMetrics
import rs.core.event.EventSignal

open class PointerController(private val stage: Stage) {


    private var events = EventSignal()

    private var captureTarget: DisplayObject? = null

    private var dragStart: Vector2? = null

    private var movedX = false

    private var movedY = false

    fun getEvents(): EventSignal {
        return events
    }


    fun dispatch(rsEvent: PointerEvent, time: Long) {
        val type = rsEvent.getAction()
        val target = findInteractiveTarget(rsEvent.getX(), rsEvent.getY())
        // Actions 0 and 5 start a gesture; every other action goes to the capture target while one
        // is set.
        if (type != 0 && type != 5) {
// capture target may be no longer on the stage
            if (captureTarget != null && captureTarget?.isOnStage == false) {
                captureTarget = stage
            }
// if capture target is set we deliver events to it
            if (captureTarget != null) {
                rsEvent.target = captureTarget
                dispatchTo(captureTarget!!, rsEvent)
                // Action 1 ends the capture after this last delivery.
                if (type == 1) {
                    captureTarget = null
                }
                return
            }
        }
// the found target becomes the capture target
        if (type == 0 || type == 5) {
            captureTarget = target
            target.setHit(true)
        }
        val actualTarget = captureTarget
        // Without a capture, an event is delivered only when the target found is the stage itself;
        // after a down there is always a capture target here.
        if (actualTarget != null || target == stage) {
            dispatchTo(actualTarget ?: target, rsEvent)
        }
    }


    private fun dispatchTo(target: DisplayObject, event: PointerEvent) {
        if (event.isDown()) {
            val start = Vector2(event.getX(), event.getY())
            dragStart = start
            event.setDragStart(start)
            movedX = false
            movedY = false
        } else if (dragStart != null) {
            val dx = event.getX() - dragStart!!.getValues()[0]
            val dy = event.getY() - dragStart!!.getValues()[1]
            if (abs(dx) > DisplayMetrics.getTouchSlop()) {
                movedX = true
            }
            event.setMovedX(movedX)
            if (abs(dy) > DisplayMetrics.getTouchSlop()) {
                movedY = true
            }
            event.setMovedY(movedY)
        }
        event.target = target
// general listeners get the event first
        events.dispatch(event)
        var t: DisplayObject? = target
        // Each interactive object on the path gets propagate reset to false before its motion
        // call, so bubbling continues to the parent only if the handler sets it back to true.
        while (t != null) {
            if (t.isInteractive) {
                event.propagate = false
                event.target = t
                t.setHit(t.globalHitTest(event.getX(), event.getY()))
                t.motion(event)
                if (!event.propagate) {
// propagation stopped
                    break
                }
            }
            t = t.parent
        }
        // Clearing the start point stops slop tracking for moves after the gesture ends.
        if (event.isUp()) {
            dragStart = null
        }
    }


    private fun findInteractiveTarget(f1: Float, f2: Float): DisplayObject {
        var target = hitTest(f1, f2)
        // A hit on a non-interactive object resolves to its nearest interactive ancestor, or to
        // the stage if there is none.
        while (target != null && !target.isInteractive) {
            target = target.parent
        }
        return target ?: stage
    }

    fun hitTest(f1: Float, f2: Float): DisplayObject? {
        return hitTreeOf(stage, f1, f2, false)
    }


    private fun hitTreeOf(e: DisplayObject, x: Float, y: Float, shouldUseAsInteractiveCandidate: Boolean): DisplayObject? {
        if (!e.isVisible) return null
        if (!e.isEnabled) return null
        // Objects whose alpha is practically zero are treated as invisible, and so is everything
        // below them.
        if (e.alpha < 0.00000001f) return null

        if (e is Container) {
// container can have interactive children or not
            var testChildren = true
            // With a clip rect, children are tested only when the point is inside the container.
            if (e.clipRect != null) {
                testChildren = e.globalHitTest(x, y)
            }
            if (testChildren) {
                // Children are walked from last to first, so the last added child wins where
                // siblings overlap.
                for (i in e.children.size - 1 downTo 0) {
                    val child = e.getChildAt(i)
                    // Below an interactive container other than the stage, non-interactive sprites
                    // can be returned as hits; otherwise the flag is passed down unchanged.
                    val interactive = if (e.isInteractive && e != stage) {
                        true
                    } else {
                        shouldUseAsInteractiveCandidate
                    }
                    val result: DisplayObject? = hitTreeOf(child, x, y, interactive)
                    if (result != null) {
                        return result
                    }
                }
            }
        }
// interactive object already tested to be visible, enabled
        if (!e.isInteractive) {
            if (!shouldUseAsInteractiveCandidate) return null
            if (e !is Sprite) return null
        }
        // wantHitTest gates the final shape test; an object that returns false is never a hit
        // itself.
        return if (e.wantHitTest()) {
            if (e.globalHitTest(x, y)) return e else null
        } else null
    }
}
