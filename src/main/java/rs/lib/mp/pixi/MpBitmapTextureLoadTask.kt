/*
 * Runs a two-step load. A file task reads the bytes, and its callback decodes only the image
 * bounds. A GL step posted to the renderer's thread then gives a texture that size and marks it
 * loaded. Both steps are added to this task's list, and the result ends up in the texture
 * property.
 */
package rs.lib.mp.pixi

import android.graphics.BitmapFactory
import file.BinaryFileLoadTask
import platform.ResourceLocator
import rs.core.RsError
import rs.core.task.GlTask

/**
 * Loads a bitmap: reads the file on the worker, decodes its size, then makes the texture (or fills
 * the target texture) on the renderer's thread, where it counts as loaded.
 */
class MpBitmapTextureLoadTask(private val renderer: Renderer, private val locator: ResourceLocator, target: Texture?) : TextureLoadTask() {
    init {
        targetTexture = target
        name = "MpBitmapTextureLoadTask, $locator"
    }

    override fun doInit() {
        val fileTask = BinaryFileLoadTask(locator)
        fileTask.setOnFinishCallbackFun {
            if (!fileTask.isSuccess) return@setOnFinishCallbackFun
            // inJustDecodeBounds makes the decoder read only the size and allocate no pixels;
            // outWidth and outHeight carry the result.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            val bytes = checkNotNull(fileTask.readBytes())
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            // When the decoder cannot read the bytes, outWidth is not positive, so the task ends
            // with an error.
            if (options.outWidth <= 0) {
                errorFinish(RsError("error", "Not an image: $locator"))
                return@setOnFinishCallbackFun
            }
            val glTask = GlTask()
            // The GL step joins this task's list before its work is posted.
            add(glTask)
            renderer.threadController.post {
                // The posted action does nothing once this task has finished or the renderer is
                // disposed.
                if (isFinished || renderer.isDisposed) return@post
                // A new Texture registers with the texture manager in its constructor.
                val texture = targetTexture ?: Texture(renderer.textureManager)
                texture.setPixelSize(options.outWidth, options.outHeight)
                // The texture takes this task's flags.
                texture.flags = flags
                texture.ct_loaded = true
                this.texture = texture
                glTask.done()
            }
        }
        add(fileTask)
    }
}
