/*
 * Listens to the stage's raw motion, pan and pinch signals and turns them into time scrolling,
 * landscape panning and zooming, vertical drags, taps and double touches, reporting each through
 * the public signals. A touch down records startPoint, restarts the double-tap timer and hit-tests
 * the stage. Moves then classify the gesture as a horizontal time scroll or a vertical drag, and
 * touch up ends it, flinging inertia after a time scroll. Pan and pinch events move or scale the
 * landscape view unless a time scroll or vertical drag owns the touch. attach() must run before
 * any event, and start() removes the listeners and stops the timers.
 */
package app.gesture.scroll

import device.ConnectivityChecker
import geom.Vec2
import locale.LocaleInfo
import nav.DebugFlags
import nav.Diagnostics
import rs.core.event.Event
import rs.core.event.Signal
import rs.core.event.SignalListener
import rs.core.formatStackTrace
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.PanEvent
import rs.lib.mp.pixi.PinchEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.ui.ScriptedScene
import analytics.Analytics
import logging.Logger
import time.SoundTimer
import time.StringUtils
import time.TimeoutTimer
import yo.core.options.UsageOptions
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.moment.MomentController

/**
 * A controller of landscape touch gestures:
 * 1) Time scroll
 * 2) Vertical drag
 * 3) Scale
 * 4) Translate
 * 5) Tap
 */
class LandscapeTouchController(nest: LandscapeHolder) {
    private val nest: LandscapeHolder = nest
    val panStartEvent = Signal<Any?>()
    val panEndEvent = Signal<Any?>()
    val dragStartEvent = Signal<Any?>()
    val dragMoveEvent = Signal<Any?>()
    val dragEndEvent = Signal<Any?>()
    val idleEvent = Signal<Any?>()
    val tapEvent = Signal<Any?>()
    val motionEndEvent = Signal<Any?>()
    val transformChangeEvent = Signal<Any?>()

    var scrollEnabled = false

    private var idleTimer: TimeoutTimer? = null

    private var started: Boolean = false

    private var attachCompleted = false

    /**
     * True while a second touch down came within the double-tap timeout; moves are ignored until
     * touch up clears it.
     */
    private var detouchActive = false

    private lateinit var detouchTimer: TimeoutTimer

    /**
     * Set when a touch down lands during a gesture, so that the next timer tick is swallowed
     * instead of firing a tap.
     */
    private var detouchBlocked = false

    private var touchDown = false

    private var savedTransform: LandscapeTransform? = null

    /**
     * Previous move position, used by translateLandscape for per-move deltas.
     */
    private var lastPoint: Vec2? = null

    var startPoint: Vec2? = null
        private set

    private lateinit var inertiaScrollHelper: ScriptedScene

    var idleActive: Boolean = false
        private set

    private var autoScroll = false

    var pinching: Boolean = false
        set(value) {
            if (field == value) return
            field = value

            // Becoming true copies the current transform so restoreTransform can animate back to
            // it; becoming false drops the copy.
            this.savedTransform = if (value) nest.landscape!!.view().getTransform()?.copy() else null

            transformChangeEvent.dispatch(null)
        }

    private var hitTarget: DisplayObject? = null

    /**
     * Id of the pointer whose coordinates drive moves; onPointerChanged hands it to another
     * pointer when it lifts.
     */
    private var activePointerId = 0

    private var scrolling: Boolean = false

    var verticalDrag: Boolean = false
        private set

    private var singlePointer = false

    private var ignoreTouch = false

    private var firstRun: Boolean = true

    val viewport: Stage
        get() = nest.context.stage()

    private val motionListener = object : SignalListener<MotionEvent> {
        override fun onEvent(e: MotionEvent) {
            // Once start() has run, every motion event is dropped.
            if (started || e.consumed) {
                return
            }
            val type: Int
            try {
                type = e.actionMasked()
            } catch (t: IllegalArgumentException) {
                Logger.putString("e", e.toString())
                Logger.logException(t)
                return
            }
            // Codes without a case here are ignored.
            when (type) {
                0 -> onTouchDown(e)
                1 -> onTouchUp(e)
                2 -> onTouchMove(e)
                3 -> resetTouch()
                5 -> onExtraPointer(e)
                6 -> onPointerChanged(e)
            }
        }
    }

    private val inertiaListener = object : SignalListener<ScriptedScene.ScrollEvent> {
        override fun onEvent(event: ScriptedScene.ScrollEvent) {
            val value = event.delta()
            scrollMoment(value)
        }
    }

    private fun scrollMoment(value: Float) {
        if (ignoreTouch) return
        // In right-to-left locales the shift is negated, so time follows the finger's direction.
        val shift = if (LocaleInfo.isRtl) -value else value
        shiftTimeByScroll(shift)
        viewport.threadController.frameRequester().requestFrame()
    }

    private fun shiftTimeByScroll(scrollShift: Float) {
        val controller: MomentController = nest.context.momentController()
        val moment: SoundTimer = controller.moment
        // One full scroll width maps to five hours (18,000,000 ms). For example,
        // a shift of half the scroll width moves time by 2.5 hours.
        val scrollWidthMs = 3600000 * 5
        // Truncated to whole milliseconds; for example, a shift of 0.1 of the scroll width gives
        // 1,800,000 ms, or 30 minutes.
        val mlsShift = (scrollWidthMs * (scrollShift / ConnectivityChecker.scrollWidth())).toLong()
        val local = moment.localTimeMs() + mlsShift
        val oldShiftMs = StringUtils.toLocalMs(moment.realTime())
        val shiftDiffMs = local - oldShiftMs
        // Only moving more than two hours (7,200,000 ms) ahead of real local time counts; moving
        // backwards never records.
        if (shiftDiffMs > (2 * 3600000).toLong()) {
            Diagnostics.mainThread().post { saveCurrentTime() }
        }
        controller.setInstantLocalTimeMs(local)
    }

    private fun handleDrag(e: MotionEvent, x: Float, y: Float) {
        var panStart = false
        var dragStart = false
        var dragMove = false
        if (startPoint != null) {
            // dx is measured from startPoint, which a time scroll moves to x on each step, so dx
            // is the increment since the last scroll step.
            val dx = x - startPoint!!.coords()[0]
            val dy = y - startPoint!!.coords()[1]
            if (scrollEnabled || pinching) {
                // While scrolling is enabled or a pinch is active, an ongoing drag pans the
                // landscape by the delta from lastPoint instead of scrolling time.
                if (isDragging()) {
                    panning = true
                    val last = checkNotNull(lastPoint)
                    translateLandscape(x - last.coords()[0], y - last.coords()[1])
                    return
                }
            }
            // The gesture is classified only until one kind is chosen; a vertical drag needs dy
            // above the touch slop, so only a downward move counts.
            if (!scrollEnabled && !scrolling && !verticalDrag) {
                scrolling = e.isHorizontalSwipe()
                panStart = scrolling
                verticalDrag = dy > ConnectivityChecker.touchSlop()
                dragStart = verticalDrag
                if (panStart || verticalDrag) {
                    // A recognized gesture cancels the pending tap.
                    detouchTimer.stop()
                }
            }
            if (pinching) return
            if (scrolling) {
                // Example: from a start x of 100, a move to 130 scrolls by 30, and a next move to
                // 140 scrolls by 10.
                startPoint!!.coords()[0] = x
                scrollMoment(dx)
                inertiaScrollHelper.track(e)
            }
            dragMove = verticalDrag
        }
        if (panStart) panStartEvent.dispatch(null)
        if (dragStart) dragStartEvent.dispatch(null)
        if (dragMove) dragMoveEvent.dispatch(e)
    }

    private fun connectTimer() {
        // One-shot timer lasting the double-tap timeout; detouchListener decides on each tick
        // whether a tap fired.
        detouchTimer = TimeoutTimer(ConnectivityChecker.doubleTapTimeout(), 1)
        detouchTimer.onTick.add(detouchListener)
    }

    fun setIdle(idle: Boolean) {
        if (idleActive == idle) {
            return
        }
        idleActive = idle
        var pTimer = idleTimer
        if (pTimer == null) {
            // Created lazily and reused: 10,000 ms, one tick, after which idleTimerListener sets
            // pinching back to false.
            pTimer = TimeoutTimer(10000, 1)
            idleTimer = pTimer
            pTimer.onTick.add(idleTimerListener)
        }
        // Every idle change restarts the timer and sets pinching, which saves the transform and
        // dispatches transformChangeEvent.
        pTimer.reset()
        pTimer.start()
        pinching = true
        if (!idleActive) {
            // On leaving idle, the holder is updated if its state is manifest or it reports it
            // needs an update.
            if (nest.stateName() == "manifest" || nest.needsUpdate()) {
                nest.update()
            }
            if (!firstRun) {
                stopDetouch()
            }
        }
        idleEvent.dispatch(null)
    }

    private fun updateAutoScroll() {
        // Idle is active while panning or while a pinch has set autoScroll.
        setIdle(panning || autoScroll)
    }

    private var panning = false
        set(value) {
            if (field == value) return
            field = value
            updateAutoScroll()
        }

    private fun scheduleClearSavedTransform() {
        // Enqueued on the main thread; if start() runs first, attachCompleted stays false.
        Diagnostics.mainThread().enqueue { clearSavedTransform() }
    }

    private fun clearSavedTransform() {
        if (started) return
        attachCompleted = true
    }

    private fun setAutoScroll(b: Boolean) {
        if (autoScroll == b) {
            return
        }
        autoScroll = b
        updateAutoScroll()
    }

    fun stopInertia() {
        inertiaScrollHelper.stop()
    }

    private fun resetTouch() {
        if (startPoint != null) {
            // A touch in progress gets its end events dispatched before the flags are cleared.
            clearDragState()
        }
        this.startPoint = null
        touchDown = false
        verticalDrag = false
        scrolling = false
        if (ignoreTouch) return
        // Inertia is cancelled only for touches that were not ignored.
        inertiaScrollHelper.cancel()
    }

    private fun clearDragState() {
        startPoint = null
        touchDown = false
        panEndEvent.dispatch(null)
        if (verticalDrag) {
            verticalDrag = false
            dragEndEvent.dispatch(null)
        }
        if (scrolling) {
            scrolling = false
            panEndEvent.dispatch(null)
        }
    }

    private fun onTouchDown(e: MotionEvent) {
        touchDown = true
        ignoreTouch = false
        // Only type 0 reaches here, so this index is 0 and x, y come from the first pointer.
        val pointerIndex = e.actionMasked()
        val x = e.x(pointerIndex)
        val y = e.y(pointerIndex)
        activePointerId = e.pointerId(0)
        startPoint = Vec2(x, y)
        lastPoint = startPoint
        inertiaScrollHelper.stop()

        // detouch
        if (!detouchActive && !scrolling && !verticalDrag) {
            // The timer still running means this down came within the double-tap timeout of the
            // previous one.
            detouchActive = detouchTimer.isRunning()
            if (detouchActive) onDoubleTouch.dispatch(rs.core.event.Event("doubleTouch"))
        } else {
            detouchBlocked = true
            detouchActive = false
        }

        // inertia
        inertiaScrollHelper.startTracking(e)
        if (detouchActive) {
            stopInertia()
        }
        // Restarted on every down, so each touch opens its own double-tap window.
        detouchTimer.reset()
        detouchTimer.start()

        // hit test
        hitTarget = viewport.touchManager.hitTest(x, y)
        // A hit outside the landscape holder makes the rest of this touch ignored by the move, up
        // and pointer handlers.
        if (hitTarget != null && !DisplayUtil.contains(nest, hitTarget!!)) {
            startPoint = null
            ignoreTouch = true
            return
        }
        // A new Vec2 keeps startPoint apart from lastPoint, since handleDrag overwrites
        // startPoint's x in place.
        startPoint = Vec2(x, y)
    }

    private fun onTouchMove(e: MotionEvent) {
        if (ignoreTouch) {
            return
        }
        if (detouchActive) {
            return
        }
        // -1 means the active pointer is absent from this event, and the move is skipped.
        val index = e.findPointerIndex(activePointerId)
        if (index == -1) {
            return
        }
        if (index >= e.pointerCount()) {
            Logger.putInt("index", index)
            Logger.putInt("pointerCount", e.pointerCount())
            Logger.putInt("activePointerId", activePointerId)
            Logger.logException(IllegalStateException("unexpected pointer index"))
            return
        }
        val x: Float
        val y: Float
        try {
            x = e.x(index)
            y = e.y(index)
        } catch (t: Exception) {
            if (DebugFlags.isDebug) {
                throw RuntimeException("""
    2, unexpected pointer index, index=${index}, pointerCount=${e.pointerCount()}, e2...
    ${formatStackTrace(t)}
    """.trimIndent())
            }
            return
        }
        // Drag handling needs exactly one pointer whose id is 0; lastPoint is still updated for
        // multi-pointer moves.
        singlePointer = e.pointerCount() == 1 && e.pointerId(0) == 0
        if (singlePointer) {
            handleDrag(e, x, y)
        }
        lastPoint = Vec2(x, y)
    }

    private fun setupContextListeners() {
        viewport.glEvents.add(zoomListener)
        viewport.contextEvents.add(viewportListener)
    }

    private val viewportListener = object : SignalListener<PanEvent> {
        override fun onEvent(e: PanEvent) {
            if (started) {
                return
            }
            if (e.target().stage != viewport) {
                return
            }
            // Phase 2 ends panning; other phases may start or continue it.
            if (e.phase() == 2) {
                panning = false
                return
            }
            // Panning starts with a multi-finger pan, or when scrolling is enabled or a pinch is
            // active.
            if ((e.motionEvent().pointerCount() > 1 || scrollEnabled || pinching) && !panning) {
                panning = true
            }
            if (panning) {
                if (!verticalDrag && !scrolling) {
                    if (startPoint != null) {
                        clearDragState()
                    }
                    // The pan delta is negated before it is passed to the view.
                    translateLandscape(-e.dx(), -e.dy())
                }
            }
        }
    }

    private fun translateLandscape(x: Float, y: Float) {
        // Throws IllegalStateException when the holder has no landscape; returns early when the
        // view has no content.
        val landscape: LandscapeView = checkNotNull(nest.landscape).view()
        val landscapeContainer = landscape.content ?: return
        val dx = x
        val dy = y
        landscape.pan(dx, dy)
    }

    private fun zoomLandscape(pinchShift: Float, centerX: Float, centerY: Float) {
        val landscape = checkNotNull(nest.landscape).view()
        val landscapeContainer = landscape.content ?: return
        val oldScale = landscape.scale()
        // The factor is relative; for example, an old scale of 2.0 and a factor of 1.1 give 2.2.
        val scale = oldScale * pinchShift
        landscape.zoom(scale, centerX, centerY)
    }

    private val zoomListener = object : SignalListener<PinchEvent> {
        override fun onEvent(e: PinchEvent) {
            if (started) {
                return
            }
            if (e.target().stage != viewport) {
                return
            }
            when (e.phase()) {
                // Phase 1 sets autoScroll and phase 2 clears it, so the controller stays idle
                // while a pinch runs.
                1 -> setAutoScroll(true)
                2 -> setAutoScroll(false)
            }
            if (verticalDrag || scrolling) {
                return
            }
            if (startPoint != null) {
                clearDragState()
            }
            // Each event's factor is clamped, so a factor of 1.3 applies as 1.1; zoom centers on
            // the focus x and the viewport's bottom edge.
            val scale = clampScale(e.scale())
            zoomLandscape(scale, e.focusX(), viewport.height.toFloat())
        }
    }

    /**
     * Restricts the scale change to the range from 0.9 to 1.1.
     */
    private fun clampScale(scale: Float): Float {
        if (scale < 0.9f) {
            return 0.9f
        } else if (scale > 1.1f) {
            return 1.1f
        }
        return scale
    }

    private fun onPointerChanged(e: MotionEvent) {
        if (ignoreTouch) {
            return
        }
        val pointerIndex = e.actionIndex()
        if (startPoint == null) {
            return
        }
        val newPointerId = e.pointerId(pointerIndex)
        if (activePointerId == newPointerId) {
            if (e.pointerCount() == 0) {
                return
            }
            // When the active pointer lifts, the other of the first two pointers takes over, and
            // startPoint moves to it so the next dx does not jump.
            val newIndex = if (pointerIndex == 0) 1 else 0
            startPoint!!.coords()[0] = e.x(newIndex)
            startPoint!!.coords()[1] = e.y(newIndex)
            activePointerId = e.pointerId(newIndex)
        }
    }

    private fun onExtraPointer(e: MotionEvent) {
    }

    private fun onTouchUp(e: MotionEvent) {
        if (ignoreTouch) {
            return
        }
        // Flags are cleared before the end events below are dispatched, so listeners see the
        // gesture as finished.
        inertiaScrollHelper.endTracking()
        if (panning) {
            e.setHandled(true)
            panning = false
        }
        touchDown = false
        if (autoScroll) {
            e.setHandled(true)
        }
        startPoint = null
        var wasPan = this.scrolling
        if (this.scrolling) {
            inertiaScrollHelper.fling()
            this.scrolling = false
        }
        var wasDrag = this.verticalDrag
        if (wasDrag) {
            this.verticalDrag = false
        }
        // A double touch whose timer is still running at release stops the timer and may return
        // time to live.
        if (detouchActive) {
            val recalculated = detouchTimer.isRunning()
            if (recalculated) {
                detouchTimer.stop()
                goLiveIfIdle()
            }
            detouchActive = false
        }
        this.startPoint = null
        if (wasPan) {
            panEndEvent.dispatch(null)
            // Only a time scroll is logged as a swipe; vertical drags are not.
            Analytics.logEvent("time_swipe", null)
        }
        if (wasDrag) {
            this.verticalDrag = false
            dragEndEvent.dispatch(null)
        }
    }

    private fun isDragging(): Boolean {
        return scrolling || verticalDrag
    }

    private fun saveCurrentTime() {
        val now = StringUtils.currentTimeMs()
        // Records at most once per 24 hours (86,400,000 ms).
        if (now - UsageOptions.lastLongTimeSwipeMs > 86400000L) {
            UsageOptions.lastLongTimeSwipeMs = now
        }
    }

    private fun goLiveIfIdle() {
        if (ignoreTouch) return
        val event = Event()
        // Any listener that marks the event consumed keeps the moment from going live.
        motionEndEvent.dispatch(event)
        if (!event.consumed) {
            nest.context.momentController().goLive()
        }
    }

    private val idleTimerListener = object : SignalListener<TimeoutTimer> {
        override fun onEvent(e: TimeoutTimer) {
            pinching = false
        }
    }

    private val detouchListener = object : SignalListener<TimeoutTimer> {
        override fun onEvent(e: TimeoutTimer) {
            // A blocked tick only clears the block; otherwise a tap fires only if the finger is
            // already up.
            if (detouchBlocked) {
                detouchBlocked = false
            } else {
                if (!touchDown) {
                    fireTap()
                }
            }
        }
    }

    private fun fireTap() {
        tapEvent.dispatch(Event())
    }

    fun attach() {
        // Sets up the lateinit helper and timer before listeners are added, since handlers use
        // both; a start() before attach() throws on them.
        inertiaScrollHelper = ScriptedScene()
        inertiaScrollHelper.onScroll.add(inertiaListener)
        connectTimer()
        viewport.onMotion.add(motionListener)
        setupContextListeners()
        scheduleClearSavedTransform()
    }

    fun start() {
        started = true
        // Tears down in reverse: inertia, stage listeners, then timers, so no handler runs after
        // this.
        inertiaScrollHelper.onScroll.remove(inertiaListener)
        inertiaScrollHelper.dispose()
        viewport.contextEvents.remove(viewportListener)
        viewport.glEvents.remove(zoomListener)
        viewport.onMotion.remove(motionListener)
        detouchTimer.stop()
        idleTimer?.let { t ->
            t.onTick.remove(idleTimerListener)
            if (t.isRunning()) {
                t.stop()
            }
            idleTimer = null
        }
        Diagnostics.mainThread().post { onSettled() }
    }

    private fun onSettled() {
    }

    fun stopDetouch() {
        idleTimer?.stop()
        pinching = false
    }

    fun restoreTransform() {
        idleTimer?.stop()
        // savedTransform is read before pinching = false clears it; it is null unless pinching was
        // set to true.
        nest.landscape!!.view().animateTransform(savedTransform) { }
        pinching = false
    }

    companion object

    fun isPinching(): Boolean = pinching

    /** Ends a pinch, bringing the view back to where it was before. */
    fun stop() = restoreTransform()

    /** Dispatched when a touch comes within the double-tap time of the last. */
    val onDoubleTouch = Signal<rs.core.event.Event>()
}
