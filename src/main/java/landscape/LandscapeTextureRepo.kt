/*
 * Declares the landscape's shared sky, water and weather textures and its sprite trees as load
 * tasks gathered in one TaskList. That list is built on first access to repoTask. Every lateinit
 * task field is assigned only inside buildRepoTask, so reading a field before repoTask has been
 * accessed throws. disposeTextures releases the single textures and disposes each task and the
 * list, but only after the whole list has succeeded.
 */
package landscape

import rs.core.task.TaskList
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.pixi.TextureTaskFactory

class LandscapeTextureRepo(private val renderer: Renderer) {

    /**
     * These fields are assigned by buildRepoTask and stay uninitialized until repoTask is first
     * read.
     */
    lateinit var skyAtlasTask: TextureAtlasLoadTask
    lateinit var overcastTextureTask: TextureLoadTask
    lateinit var starTextureTask: TextureLoadTask
    lateinit var waveTextureTask: TextureLoadTask
    lateinit var rainTextureTask: TextureLoadTask
    lateinit var snowTextureTask: TextureLoadTask
    lateinit var landscapeShareTask: SpriteTreeLoadTask
    lateinit var rainbowTextureTask: TextureLoadTask
    lateinit var aircraftsTask: SpriteTreeLoadTask

    /**
     * The first read builds the list and assigns every task field, and later reads return that
     * same list.
     */
    val repoTask: TaskList by lazy {
        buildRepoTask()
    }

    private fun buildRepoTask(): TaskList {
        val result = TaskList()
        val r = renderer
        result.setName("YCoreTextureRepo")
        skyAtlasTask = TextureAtlasLoadTask(r, "landscape/sky/sky", 4)
        result.add(skyAtlasTask)

        landscapeShareTask = SpriteTreeDiskLoadTask(r, "landscape/share/landscape_share", 4)
        result.add(landscapeShareTask)

        aircraftsTask = SpriteTreeDiskLoadTask(r, "landscape/share/aircrafts", 4)
        result.add(aircraftsTask)

        overcastTextureTask = TextureTaskFactory.createTextureLoadTask(r, "landscape/sky/oc1.png")
        overcastTextureTask.setFlags(34)
        result.add(overcastTextureTask)

        starTextureTask = TextureTaskFactory.createTextureLoadTask(r, "landscape/sky/star.png")
        starTextureTask.setFlags(2)
        result.add(starTextureTask)

        waveTextureTask = TextureTaskFactory.createTextureLoadTask(r, "landscape/share/wave.png")
        waveTextureTask.setFlags(4)
        result.add(waveTextureTask)

        rainTextureTask = TextureTaskFactory.createTextureLoadTask(r, "landscape/sky/rain.png")
        rainTextureTask.setFlags(2)
        result.add(rainTextureTask)

        snowTextureTask = TextureTaskFactory.createTextureLoadTask(r, "landscape/sky/snow.png")
        snowTextureTask.setFlags(2)
        result.add(snowTextureTask)

        rainbowTextureTask = TextureTaskFactory.createTextureLoadTask(r, "landscape/sky/rainbow_gradient.png")
        rainbowTextureTask.setFlags(4)
        result.add(rainbowTextureTask)

        return result
    }

    fun disposeTextures() {
        // Reading repoTask here builds the list if it was never built. Stopping unless every task
        // succeeded means requireTexture below has textures to return.
        if (!repoTask.isSuccess()) return
        skyAtlasTask.dispose()

        // Single textures are released before their tasks are disposed, while the atlas and sprite
        // trees are freed only through dispose.
        overcastTextureTask.requireTexture().release()
        overcastTextureTask.dispose()

        starTextureTask.requireTexture().release()
        starTextureTask.dispose()

        waveTextureTask.requireTexture().release()
        waveTextureTask.dispose()

        rainTextureTask.requireTexture().release()
        rainTextureTask.dispose()

        snowTextureTask.requireTexture().release()
        snowTextureTask.dispose()

        landscapeShareTask.dispose()
        aircraftsTask.dispose()

        rainbowTextureTask.requireTexture().release()
        rainbowTextureTask.dispose()
        // The list is disposed after all of its child tasks.
        repoTask.dispose()
    }

    /** The loaded textures, by what they show. */
    val textures = Textures()

    /**
     * Inner, so its getters read the repo's task fields on every access, and that throws if
     * repoTask was never read.
     */
    inner class Textures {
        /** The ripples of water that mirrors what stands over it. */
        val reflection: Texture
            get() = waveTextureTask.texture
    }
}
