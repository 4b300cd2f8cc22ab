/*
 * Keeps one landscape at a time as a child of this container and carries the holder's own state
 * into it: size, started and play state. That state lives in the holder's fields, so a landscape
 * opened later gets it through show. open swaps in the new landscape, disposes the old one, shows
 * the new one and then signals. createContext builds each new landscape's context from the sound
 * manager, moment controller and weather set at that moment. Once a landscape is shown, later
 * changes to those three do not reach it. update serves callers that drive frames themselves while
 * the holder is stopped.
 */
package app.gesture.scroll

import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Renderer
import sound.SoundManager
import weather.WeatherModel
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.moment.MomentController
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Holds the open landscape on the stage: a display container whose child it is, shown at the
 * holder's size. Opening a landscape disposes the one before; until the first opens, it holds a
 * blank one, whose id is "". While the holder is started the landscape updates itself with the
 * frames, and it plays unless the holder is paused.
 */
class LandscapeHolder(val renderer: Renderer) : DisplayObjectContainer() {
    /** Dispatched with the landscape just opened. */
    val onLandscapeChange = Signal<Landscape>()

    /** Plays the landscapes' sounds (the app's by default); given to each landscape opened after. */
    var soundManager: SoundManager? = SoundManager.instance

    /** Moves the moment the landscapes opened after show, when set; else each shows its own, live. */
    var momentController: MomentController? = null

    /** The weather the landscapes opened after show, when set (the window's); else each has its own. */
    var weather: WeatherModel? = null

    /** What the gestures on the holder act on. */
    val context = Context()

    /** The touch gestures on the landscape: time scroll, drag, pinch, tap. */
    val touchController = LandscapeTouchController(this)

    /**
     * Only open replaces this, so it is never null; a blank one fills it from construction on.
     */
    var landscape: Landscape = BlankLandscape()
        private set

    /**
     * Read by show, so a landscape opened while stopped does not start updating itself with the
     * frames.
     */
    var isStarted = false
        private set

    var isPlay = true
        private set

    /**
     * Both stay 0 until setSize is first called; show passes them on, so the blank landscape
     * starts with a 0 by 0 view.
     */
    private var width = 0f
    private var height = 0f

    init {
        // Properties are set up in the order they are written, so here soundManager has its
        // default and momentController and weather are still null. The blank landscape therefore
        // gets its own moment and weather.
        landscape.init(LandscapeInfo(""), createContext())
        show(landscape)
    }

    /** A context for a landscape to be opened here. */
    fun createContext(): LandscapeContext = LandscapeContext(renderer).also { context ->
        soundManager?.let { context.soundManager = it }
        // The context takes the controller's moment object itself, so moving the controller later
        // also moves this landscape; setting a controller after the context is made has no effect
        // on it.
        momentController?.let { context.model.moment = it.moment }
        weather?.let { context.model.weather = it }
    }

    /** Shows [landscape], inited and loaded, in place of the one before, which is disposed. */
    fun open(landscape: Landscape) {
        val old = this.landscape
        // The field points at the new landscape before the old one is disposed, so anything that
        // reads it during dispose already sees the new one.
        this.landscape = landscape
        old.dispose()
        show(landscape)
        // Dispatched last, so listeners get a landscape that is already a child, sized and set to
        // the holder's play and update state.
        onLandscapeChange.dispatch(landscape)
    }

    /**
     * Gives a landscape the holder's current state in one place, for both the blank one and every
     * opened one; attachContent runs only after the size and states are set.
     */
    private fun show(landscape: Landscape) {
        addChild(landscape)
        landscape.setViewSize(width, height)
        landscape.isAutoUpdate = isStarted
        landscape.setPlay(isPlay)
        landscape.attachContent()
    }

    fun start() {
        isStarted = true
        // Changes only the current landscape; one opened later picks isStarted up in show.
        landscape.isAutoUpdate = true
    }

    fun stop() {
        isStarted = false
        landscape.isAutoUpdate = false
    }

    fun setPlay(value: Boolean) {
        isPlay = value
        // Same rule as start: the field carries the value to landscapes opened later.
        landscape.setPlay(value)
    }

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
        // Stored first, so a landscape opened after this is shown at the same size.
        landscape.setViewSize(width, height)
    }

    /** "started" while the landscape updates itself with the frames, else "stopped". */
    fun stateName(): String = if (isStarted) "started" else "stopped"

    /** Whether the landscape waits for [update]: it does not update itself while the holder is stopped. */
    fun needsUpdate(): Boolean = !landscape.isAutoUpdate

    /** Brings the landscape up to date with what changed since its last frame. */
    fun update() {
        // The context is refreshed before the parts' tree, so the parts update against this
        // frame's context.
        landscape.context.update()
        landscape.rootPart.updateTree()
    }

    /** The stage the holder is on and the controller of the moment shown. */
    inner class Context {
        /**
         * checkNotNull throws IllegalStateException while the holder is not on a stage.
         */
        fun stage(): Stage = checkNotNull(this@LandscapeHolder.stage)

        /**
         * Also throws IllegalStateException until a moment controller is set on the holder.
         */
        fun momentController(): MomentController = checkNotNull(this@LandscapeHolder.momentController)
    }

    private class BlankLandscape : Landscape() {
        /**
         * Loads and builds nothing, so the holder has a landscape to show before any real one
         * opens.
         */
        override fun doInit() {}
    }
}

/** The landscape holder, as the HUD and scenes name it. */
typealias LandscapeNest = LandscapeHolder
