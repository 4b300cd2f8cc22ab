package shell

import app.AppView
import app.display.Scene
import app.gesture.scroll.Landscape
import app.gesture.scroll.LandscapeNest
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * The HUD's hold on the landscape [nest] of the stage's [scene]: the landscape it shows and that
 * landscape's context (light, weather), which the HUD's effects read.
 */
class LandscapeController(val view: AppView, val nest: LandscapeNest, val scene: Scene) {
    private var landscape: Landscape = nest.landscape

    /** Opens [value] in the nest unless it is already the one shown. */
    fun setLandscape(value: Landscape) {
        landscape = value
        if (nest.landscape !== value) nest.open(value)
    }

    fun getContext(): LandscapeContext = landscape.context

    fun dispose() {
    }
}
