/*
 * Loads the UI atlas from resource locators at a dpi chosen from the screen, capping dpi id 5 at 4
 * and making up the difference through scale. It builds a UiAtlas from the loaded data and picks
 * the minimum texture height before the base loading starts.
 */
package rs.lib.mp.pixi

import device.Screen
import platform.ResourceLocator
import rs.core.pCompact
import rs.core.task.TaskEvent
import rs.lib.mp.fb.MpFbTextureAtlas

/**
 * Loads the UI texture atlas for the device dpi.
 */
open class UiTextureAtlasLoadTask(renderer: Renderer, pngResourceLocator: ResourceLocator, binResourceLocator: ResourceLocator)
    : TextureAtlasLoadTask(renderer, pngResourceLocator, binResourceLocator, 2) {

    companion object {
        fun findDpi(): Int {
            val dpi = Screen.getDpiId()
            if (dpi == 5) return 4
            return dpi
        }
    }

    var dpi = findDpi()


    init {

        scale = 1f
        // On a dpi 5 screen the dpi 4 textures are used, so scale is the ratio of the two dpi
        // scales.
        if (Screen.getDpiId() == 5) {
            val d = Dpi.getScale(5)
            val d4 = Dpi.getScale(4)
            scale = d / d4
        }
        setUiTexture(true)
    }

    override fun createAtlas(texture: Texture, structure: MpFbTextureAtlas, flags: Int): TextureAtlas {
        pCompact("uiAtlasTexture=" + texture.getWidth() + ", " + texture.getHeight() + ", ")
        return UiAtlas(texture, structure, flags)
    }


    fun requireUiAtlas(): UiAtlas {
        val atlas = requireAtlas()
        // The cast holds because createAtlas here returns a UiAtlas.
        return atlas as UiAtlas
    }


    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isSuccess) {
        }
    }


    override fun doInit() {
        Dpi.getScale(dpi)
        minHeight = 1024
        // Dpi ids above 2 need a minimum texture height of 2048 instead of 1024.
        if (dpi > 2) {
            minHeight = 2048
        }
        pCompact("dpi=" + Dpi.getLabel(dpi) + ", minHeight=" + minHeight + ", ")
        super.doInit()
    }

}
