/*
 * Stage that owns the landscape texture repo, a weather store and a stage helper, the last two
 * created on first use. Input events go to the focus-event dispatcher first and then to the
 * layout's focus manager. Disposal closes any overlay, frees textures, helper and model, and then
 * runs the base disposal.
 */
package landscape

import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Stage
import stage.StageHelper
import ui.UiFocusManager
import weather.WeatherStore

class LandscapeStage(renderer: Renderer) : Stage(renderer) {
    companion object {
        fun getInstance(): LandscapeStage {
            // The cast throws if the current stage is of another type.
            return Stage.current() as LandscapeStage
        }
    }

    val repo = LandscapeTextureRepo(renderer)

    private val lazyModel = lazy {
        createModel()
    }
    val model by lazyModel

    private val lazyHelper = lazy {
        createHelper()
    }
    val helper by lazyHelper

    private fun createModel(): WeatherStore {
        return WeatherStore()
    }

    private fun createHelper(): StageHelper {
        return StageHelper()
    }

    fun handleEvent(rsEvent: RsEvent, renderer: Long): Boolean {
        val keyEventDispatcher = focusEvents
        keyEventDispatcher.dispatch(rsEvent)
        // An event consumed by the focus dispatcher never reaches the focus manager.
        if (rsEvent.consumed) return true
        val rootGadget = this.getLayout()
        val containerGadget = rootGadget.getFocusManager() as UiFocusManager
        val consumed = containerGadget.processEvent(rsEvent)
        return consumed
    }

    override fun doDispose() {
        val layout = getLayout()
        layout.getOverlay()?.close()

        repo.disposeTextures()
        // Reading these lazy properties during dispose creates the helper and model if they were
        // never used.
        helper.dispose()
        model.dispose()
        super.doDispose()

    }
}
