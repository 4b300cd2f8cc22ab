/*
 * Root of the display tree for one renderer, registered in a static map under the id of the thread
 * that built it so that Stage.current() can find it from that thread. It holds the stage size and
 * orientation, a color split into components, the focused atlas, and signals for size,
 * orientation, focus, context, GL and tick events. The touch manager, layout, mesh builder and
 * texture builder are created lazily on first use. Children added here get this stage as their
 * root, frameUpdate steps the engine world before its children, and disposal unregisters the stage
 * and tears down its helpers and ticker.
 */
package rs.lib.mp.pixi

import rs.core.thread.GlThreadController
import engine.Engine
import layouts.Layout
import meshes.MeshBuilder
import nav.Diagnostics
import rs.core.event.Signal
import rs.core.event.SignalListener
import textures.TextureBuilder
import time.TimeoutTimer
import color.ColorTransformUtils

/**
 * Interactive stage.
 */
abstract class Stage(val renderer: Renderer) : DisplayObjectContainer() {
    companion object {
        /**
         * One entry per thread id, so a later stage built on the same thread replaces the earlier
         * one.
         */
        private val stages = HashMap<Long, Stage>()
        fun getStages(): HashMap<Long, Stage> {
            return stages
        }

        fun current(): Stage {
            val id = Diagnostics.currentThreadId()
            // Throws IllegalStateException when no stage was built on the calling thread.
            return checkNotNull(stages[id])
        }

        private fun createTouchManager(stage: Stage): PointerController {
            return PointerController(stage)
        }

        private fun createLayout(stage: Stage): Layout {
            return Layout(stage)
        }

        private fun createMeshBuilder(stage: Stage): MeshBuilder {
            return MeshBuilder(stage)
        }

        private fun createTextureBuilder(stage: Stage): TextureBuilder {
            // The texture builder is tied to the stage's renderer and not to the stage itself.
            return TextureBuilderFactory.createTextureBuilder(stage.renderer)
        }
    }

    interface StageFactory {
        fun create(renderer: Renderer): Stage
    }

    private var focus: UiAtlas? = null

    var time: Long = 0L

    private var isPortrait = false

    /**
     * Context events.
     */
    val contextEvents = Signal()

    /**
     * OpenGL events.
     */
    val glEvents = Signal()

    /**
     * On orientation changed.
     */
    val orientationEvents = Signal()

    /**
     * Captured during construction, so it is the id of the constructing thread.
     */
    private val stageId = Diagnostics.currentThreadId()

    /**
     * Each firing of the ticker dispatches changeEvents with no payload.
     */
    private val sceneListener = object : SignalListener<TimeoutTimer> {
        override fun onEvent(value: TimeoutTimer) {
            changeEvents.dispatch(null)
        }
    }

    val origin = ColorTransformUtils.create()
    val scale = ColorTransformUtils.create()
    val offset = ColorTransformUtils.create()
    val sizeEvents = Signal()
    val focusEvents = Signal()

    /**
     * Dispatched each time the ticker fires.
     */
    val changeEvents = Signal()

    private var color = 0

    /**
     * Color components. r, g, and b values are in the range [0, 1].
     */
    val colorComponents = floatArrayOf(0f, 0f, 0f)

    var width = 0
        private set
    var height = 0
        private set

    /**
     * Creation is deferred until first access, and doDispose reads the texture builder, layout and
     * mesh builder, so disposal creates any of them that were never used.
     */
    private val touchManagerLazy = lazy { createTouchManager(this) }
    private val meshBuilderLazy = lazy { createMeshBuilder(this) }
    private val textureBuilderLazy = lazy { createTextureBuilder(this) }
    private val layoutLazy = lazy { createLayout(this) }
    private var ticker: TimeoutTimer

    init {
        stages.put(stageId, this)
        setStage(this)
        // The timeout is 1000 × 60 × 60 × 12 = 43,200,000 ms, which is twelve hours.
        ticker = TimeoutTimer((1000 * 60 * 60 * 12).toLong())
        ticker.signal.add(sceneListener)
        ticker.start()
        this.setInteractive(true)
    }

    /** What draws the stage ([renderer]). */
    fun getRenderContext(): Renderer = renderer

    final fun getTouchManager(): PointerController {
        return touchManagerLazy.value
    }

    final fun getMeshBuilder(): MeshBuilder {
        return meshBuilderLazy.value
    }

    final fun getTextureBuilder(): TextureBuilder {
        return textureBuilderLazy.value
    }

    final fun getLayout(): Layout {
        return layoutLazy.value
    }

    /**
     * Returns 1 when portrait, 2 when landscape.
     */
    fun getOrientation(): Int {
        return if (isPortrait) 1 else 2
    }

    fun requireFocus(): UiAtlas {
        return checkNotNull(focus)
    }

    fun isPortrait(): Boolean {
        return isPortrait
    }

    fun applyColor(p: Int) {
        color = p
        // For example, 0x317EBA gives 0x31/255 ≈ 0.192, 0x7E/255 ≈ 0.494 and 0xBA/255 ≈ 0.729.
        colorComponents[0] = (p shr 16 and 0xff).toFloat() / 0xff
        colorComponents[1] = (p shr 8 and 0xff).toFloat() / 0xff
        colorComponents[2] = (p and 0xff).toFloat() / 0xff
    }

    fun setPortrait(value: Boolean) {
        // orientationEvents fires only on an actual change.
        if (isPortrait == value) return
        isPortrait = value
        orientationEvents.dispatch(null)
    }

    fun setStageSize(newWidth: Int, height: Int) {
        if (width == newWidth && this.height == height) return
        width = newWidth
        this.height = height
        // A square size counts as portrait, so 800×800 gives true, and orientationEvents is
        // dispatched before sizeEvents.
        setPortrait(newWidth <= height)
        sizeEvents.dispatch(null)
    }

    fun setFocus(focus: UiAtlas) {
        this.focus = focus
        // The focused atlas also becomes the texture builder's atlas.
        getTextureBuilder().setAtlas(focus)
    }

    fun dispatchGlEvent(glEvent: GlEvent) {
        glEvents.dispatch(glEvent)
    }

    fun dispatchContextEvent(glEvent: ContextEvent) {
        contextEvents.dispatch(glEvent)
    }

    fun dispatchRsEvent(rsEvent: RsEvent, time: Long) {
        getTouchManager().dispatch(rsEvent, time)
    }

    /**
     * Adds the passed display object to this stage's display list.
     * @param child Object to add.
     */

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        child.setStageRoot(this)
    }

    override fun addChildAt(child: DisplayObject, index: Int) {
        super.addChildAt(child, index)
        child.setStageRoot(this)
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        child.setStageRoot(null)
    }

    override fun doDispose() {
        // The entry is removed only if it still points to this stage, so a newer stage on the same
        // thread keeps its slot.
        if (stages[stageId] === this) stages.remove(stageId)
        getTextureBuilder().dispose()
        // Disposes the focused atlas's texture.
        focus?.releaseTexture()
        focus = null
        getLayout().dispose()
        getMeshBuilder().dispose()
        ticker.signal.remove(sceneListener)
        ticker.stop()
    }

    override fun frameUpdate(dt: Long) {
        // The world is stepped before the children, with dt turned from milliseconds into seconds
        // (16 becomes 0.016) and with time as last assigned by the caller.
        Engine.world.driver.updateWorld(time, dt.toFloat() / 1000f)
        for (i in 0 until children.size) {
            children[i].frameUpdate(dt)
        }
    }

    /** The thread the stage runs on, its renderer's. */
    val threadController: GlThreadController
        get() = renderer.threadController
}
