/*
 * Runs the frame loop and feeds input to the stage. onResume starts one chain of frames on the GL
 * thread and onPause cancels it. Each frame sets the stage time since construction, runs and
 * empties frameQueue, then ticks the renderer and updates the stage with the same dt. Touches
 * reach the stage raw, as pinches and as pans, and keys reach the UI manager's key signal. Size
 * changes reach renderer, stage, holder and window in that order.
 */
package app.display

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.view.ScaleGestureDetector
import app.AppView
import app.window.PreloadTask
import app.window.WindowModel
import geom.Vec2
import landscape.LandscapeStage
import rs.core.p
import rs.core.thread.GlThreadController
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.PanEvent
import rs.lib.mp.pixi.PinchEvent
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.ui.UiManager

/**
 * The view that shows the landscape stage: owns the renderer and the stage with its [scene], and
 * runs frames on the GL thread's looper while resumed, one each [FRAME_MS], each ticking the stage
 * (and so the open landscape) with the time since the last. The GPU layer is a stand-in, so a
 * frame draws nothing.
 */
class GlView(context: Context) : AppView(context) {
    val glThreadController = GlThreadController()
    val renderer = Renderer("main", glThreadController)
    /**
     * Whatever the factory makes is cast here, so a factory returning another Stage type makes
     * construction throw ClassCastException.
     */
    override val stage: LandscapeStage = stageFactory.create(renderer) as LandscapeStage

    /** The landscape holder and its pause counter, on the stage. */
    val scene = Scene(stage)

    /** The screen over the landscape. */
    override val screenController = ScreenController()

    /** The location, moment and weather shown. */
    val model = WindowModel(screenController.screen)

    /** Actions run at the start of the next frame. */
    val frameQueue = ArrayList<Runnable>()
    private val startMs = SystemClock.uptimeMillis()
    /**
     * -1 means no frame has run since the last resume, so the first one gets dt 0 rather than the
     * whole pause; stage time, counted from startMs, keeps growing across pauses.
     */
    private var lastFrameMs = -1L
    private var running = false
    private val frame = Runnable(::doFrame)

    /** Frames run so far. */
    var frameCount = 0L
        private set

    init {
        glThreadController.looper.onWake = ::requestFrame
        // The keys come to the focused view, and go on to the HUD.
        isFocusableInTouchMode = true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        requestFocus()
    }

    fun onResume() {
        running = true
        lastFrameMs = -1L
        requestFrame()
    }

    fun onPause() {
        running = false
        glThreadController.cancel(frame)
        p("GlView", "paused after $frameCount frames")
    }

    private fun requestFrame() {
        if (!running) return
        // Cancel then post keeps at most one frame pending, so a burst of requests yields one
        // frame.
        glThreadController.cancel(frame)
        glThreadController.post(frame)
    }

    private fun doFrame() {
        val now = SystemClock.uptimeMillis()
        val dt = if (lastFrameMs < 0) 0L else now - lastFrameMs
        lastFrameMs = now
        stage.time = now - startMs
        // Runs a copy taken before clearing, so actions queued by these actions wait for the next
        // frame.
        val actions = frameQueue.toList()
        frameQueue.clear()
        actions.forEach { it.run() }
        renderer.ticker.tick(dt)
        stage.frameUpdate(dt)
        if (frameCount++ == 0L) p("GlView", "first frame")
        // A frame asked for while this one ran comes next, in its turn: one chain of frames.
        glThreadController.cancel(frame)
        // Paused during the frame, no next one follows; otherwise frames run FRAME_MS apart plus
        // each frame's own time, so a 4 ms frame at 1000 puts the next at 1020 with dt 20.
        if (running) glThreadController.postDelayed(frame, FRAME_MS)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        p("GlView", "size ${w}x$h")
        renderer.setSize(w.toFloat(), h.toFloat())
        stage.setStageSize(w, h)
        scene.landscapeHolder.setSize(w.toFloat(), h.toFloat())
        appWindow.onSurfaceChanged(w, h)
    }

    /** The window's preload finished: the landscapes opened from now on show the window's moment and weather. */
    fun applyPreload(task: PreloadTask) {
        // A failed preload throws IllegalStateException here instead of handing its models to the
        // holder.
        check(task.isSuccess)
        scene.landscapeHolder.momentController = model.momentController
        scene.landscapeHolder.weather = model.momentModel.weather
    }

    /** Two-finger pinches, given to the stage's gl events: phase 0 begins, 1 scales, 2 ends. */
    private val pinch = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Only the middle phase carries the detector's scale factor, the step since its last
        // event; begin and end send 1. With quick scale off, only two fingers pinch.
        override fun onScaleBegin(d: ScaleGestureDetector) = true.also { stage.dispatchGlEvent(PinchEvent(0, 1f, d.focusX, d.focusY, stage)) }

        override fun onScale(d: ScaleGestureDetector) = true.also { stage.dispatchGlEvent(PinchEvent(1, d.scaleFactor, d.focusX, d.focusY, stage)) }

        override fun onScaleEnd(d: ScaleGestureDetector) = stage.dispatchGlEvent(PinchEvent(2, 1f, d.focusX, d.focusY, stage))
    }).apply { isQuickScaleEnabled = false }

    /** The middle of the pointers of a two-finger pan under way. */
    private var panFocus: Vec2? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: android.view.MotionEvent): Boolean {
        // The stage always gets the raw event first and the view claims every touch, so one
        // two-finger move can give a raw event, a pinch and a pan.
        val e = MotionEvent(event)
        stage.dispatchRsEvent(e, event.eventTime)
        pinch.onTouchEvent(event)
        pan(event, e)
        return true
    }

    /** Two-finger pans, given to the stage's context events: phase 0 begins, 1 moves, 2 ends. */
    private fun pan(event: android.view.MotionEvent, e: MotionEvent) {
        val action = event.actionMasked
        // On ACTION_POINTER_UP the lifting pointer is still in the event, so it is left out:
        // lifting one of three fingers keeps the pan, lifting one of two ends it.
        val lifted = if (action == android.view.MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
        val down = (0 until event.pointerCount).filter { it != lifted }
        // The focus is the mean of the fingers down, so (100, 200) and (300, 400) give (200, 300);
        // a cancel ends any pan.
        val focus = if (down.size < 2 || action == android.view.MotionEvent.ACTION_CANCEL) null
            else Vec2(down.sumOf { event.getX(it).toDouble() }.toFloat() / down.size, down.sumOf { event.getY(it).toDouble() }.toFloat() / down.size)
        val last = panFocus
        panFocus = focus
        when {
            focus != null && last == null -> PanEvent(0, e)
            // The step is last minus now, so a focus x of 200 then 210 gives dx -10. A focus
            // change outside ACTION_MOVE, such as a third finger landing, updates panFocus but
            // sends nothing.
            focus != null && last != null && action == android.view.MotionEvent.ACTION_MOVE -> PanEvent(1, e, last.x - focus.x, last.y - focus.y)
            focus == null && last != null -> PanEvent(2, e)
            else -> null
        }?.let(stage::dispatchContextEvent)
    }

    /** Key events go to the stage's key signal, which the HUD listens to; what it takes stops there. */
    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        val e = RsKeyEvent(event)
        UiManager.of(stage).keySignal.dispatch(e)
        return e.consumed || super.dispatchKeyEvent(event)
    }

    override fun onApplyWindowInsets(insets: android.view.WindowInsets): android.view.WindowInsets {
        appWindow.safeInsetsChanged.dispatch()
        return super.onApplyWindowInsets(insets)
    }

    fun dispose() {
        // Pausing first ends the frame chain, so no frame runs on the disposed stage or renderer.
        onPause()
        stage.dispose()
        renderer.dispose()
        glThreadController.dispose(true)
    }

    companion object {
        /** The time between frames, in ms. */
        const val FRAME_MS = 16L

        /** Makes the stage a view shows. */
        var stageFactory: Stage.StageFactory = object : Stage.StageFactory {
            override fun create(renderer: Renderer): Stage = LandscapeStage(renderer)
        }
    }
}
