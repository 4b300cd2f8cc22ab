/*
 * Builds bitmap texture load tasks from a resource locator or a path; every route ends in
 * MpBitmapTextureLoadTask, and path routes wrap the path in a PathResourceLocator first.
 */
package rs.lib.mp.pixi

import platform.PathResourceLocator
import platform.ResourceLocator

/** Makes the tasks that load bitmap textures. */
object TextureTaskFactory {
    fun create(renderer: Renderer, locator: ResourceLocator): TextureLoadTask = MpBitmapTextureLoadTask(renderer, locator, null)

    fun createTextureLoadTask(renderer: Renderer, path: String): TextureLoadTask = create(renderer, PathResourceLocator(path))

    /**
     * A non-null texture is handed to the task as its target; the other routes pass null.
     */
    fun createBitmapTextureLoadTask(renderer: Renderer, path: String, texture: Texture?): MpBitmapTextureLoadTask =
        MpBitmapTextureLoadTask(renderer, PathResourceLocator(path), texture)
}

/** Makes the tasks that load bitmap textures, as the atlas loader names it. */
object TextureLoadTaskFactory {
    fun createBitmapLoadTask(renderer: Renderer, locator: ResourceLocator): TextureLoadTask = TextureTaskFactory.create(renderer, locator)
}
