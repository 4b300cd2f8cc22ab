/*
 * Carries the scene and the first landscape from the preload step to the screen that starts from
 * them.
 */
package shell

import app.display.Scene
import app.gesture.scroll.Landscape

/**
 * What the HUD screen starts from once the window's preload finished: the stage's [Scene] (its
 * model, holding the landscape nest) and the [landscape] opened first.
 */
class PreloadTask(private val model: Scene, val landscape: Landscape) {
    fun getModel(): Scene = model
}
