/*
 * Groups what a renderer owns: its texture manager, shader registry, frame ticker, surface-loss
 * events, size and GL thread controller. Texture loads check isDisposed in their GL work. dispose
 * sets abort and isDisposed, then disposes the texture manager.
 */
package rs.lib.mp.pixi

import context.Ticker
import rs.core.event.EventDispatcher
import rs.core.thread.GlThreadController

/**
 * Renders a stage on the GL thread: owns the textures it loaded and the shaders. The GPU layer
 * below is a stand-in, so a frame draws nothing, but the renderer's bookkeeping is real.
 */
class Renderer(val name: String, val threadController: GlThreadController) {
    /**
     * Textures made with it register in it, and dispose disposes it.
     */
    val textureManager = TextureManager()
    val shaders = ShaderRegistry()

    /** Ticked once a frame. */
    val ticker = Ticker()

    /** Dispatched when the GL surface is lost, so GL objects rebuild their resources. */
    val surfaceEvents = EventDispatcher()

    /** A 2D affine transform put before every object's world transform, or null. */
    var renderTransform: FloatArray? = null

    /** Set when loads should stop, because the renderer goes away. */
    var abort = false

    /**
     * Set only by dispose and never cleared.
     */
    var isDisposed = false
        private set

    /**
     * Both stay 0 until setSize is called.
     */
    private var width = 0f
    private var height = 0f

    fun getWidth(): Float = width

    fun getHeight(): Float = height

    /**
     * The render texture takes its size once, when first read, so a later setSize does not resize
     * it; if read before setSize, it is 0 by 0.
     */
    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    /**
     * The same as threadController.post.
     */
    fun post(action: Runnable) = threadController.post(action)

    /** Tells GL objects that the surface and its resources are gone. */
    fun dropSurface() {
        surfaceEvents.dispatch()
    }

    fun dispose() {
        // The flags are set before the manager is disposed, so GL work from a load that runs
        // afterwards sees isDisposed and stops.
        abort = true
        isDisposed = true
        textureManager.dispose()
    }

    /** The texture the stage is drawn into, of the renderer's size when first asked for. */
    val renderTexture: Texture by lazy { Texture(textureManager).apply { setPixelSize(width.toInt(), height.toInt()) } }
}
