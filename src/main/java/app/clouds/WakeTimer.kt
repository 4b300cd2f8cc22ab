/*
 * A landscape part whose hooks run in lifecycle order. Preload makes the texture task, and attach
 * builds the layer and puts it at the view's bottom in the sky. Attach also starts the controller
 * with the current play state. Active changes go to the controller, size changes move the layer,
 * detach disposes both and destroy frees the texture.
 */
package app.clouds

import app.gesture.scroll.LandscapePart
import rs.core.task.Task2
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.pixi.TextureTaskFactory
import update.UpdateDelta

/**
 * The cumulus box of a landscape: a part that loads the cloud image (landscape/sky/oc1.png), shows
 * the cloud layer ([host]) in the view's sky while attached, and runs a [controller] on it, which
 * turns the clouds into animals now and then while the landscape plays.
 */
class WakeTimer : LandscapePart() {
    private lateinit var textureTask: TextureLoadTask
    lateinit var host: AdEventListener
        private set
    lateinit var controller: CumulusController
        private set

    override fun createPreloadTask(): Task2 {
        textureTask = TextureTaskFactory.createTextureLoadTask(getRenderer(), "landscape/sky/oc1.png")
        return textureTask
    }

    fun requireStage(): Stage = getStage2()

    override fun onAttachShallow() {
        // Relies on the preload task having loaded the texture; host and controller are lateinit,
        // so onActiveChanged or onDetach before this would throw.
        host = AdEventListener(this, textureTask.requireTexture())
        host.y = landscape.view.height
        landscape.view.sky.addChild(host)
        controller = CumulusController(this)
        controller.setPlaying(isPlaying())
    }

    override fun onActiveChanged(value: Boolean) {
        controller.setPlaying(value)
    }

    override fun onUpdate(delta: UpdateDelta) {
        if (delta.sizeChanged) host.y = landscape.view.height
    }

    override fun onDetach() {
        controller.dispose()
        host.dispose()
    }

    override fun onDestroy() {
        // Checked because destroy can come for a part whose preload task was never made.
        if (::textureTask.isInitialized) textureTask.texture?.dispose()
    }
}
