package window

import app.controllers.OverlayController
import app.window.AppWindow
import app.window.FeatureController
import app.window.NativeUi
import rs.core.log
import scene.ScriptedScene
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController

/**
 * The main screen's window: the landscape with the HUD over it, the banner under it, and the
 * prompts ([settingsModel]) over it; the native UI's primary and secondary actions start its games.
 */
class MainWindow(clientItem: String) : AppWindow(clientItem) {
    val settingsModel = ScriptedScene()

    var isBannerVisible = true
        private set

    private val bannerController = BannerController()

    fun setBannerVisible(value: Boolean) {
        isBannerVisible = value
    }

    override fun onPreloadFinishHook() {
        log("MainWindow, preload finished")
    }

    /** The default action takes the moment back to now. */
    override fun performDefaultActionHook() {
        momentController.goLive()
    }

    override fun getBannerControllerHook(): BannerController = bannerController

    override fun createOverlayControllerHook(): OverlayController = OverlayController()

    override fun handleNativeUiActionHook(action: NativeUi.Action) {
        when (action) {
            NativeUi.Action.Primary -> startPrimaryGame()
            NativeUi.Action.Secondary -> startSecondaryGame()
        }
    }

    override fun getPopupAdControllerHook(): NativePopupAdController = NativePopupAdController()

    override fun createFeatureControllerHook(): FeatureController = FeatureController()

    override fun finishPreloadHook() {
    }

    override fun onContentChangeHook() {
    }

    override fun onPauseHook() {
    }

    override fun onResumeAppHook() {
    }

    override fun isPopupVisible(): Boolean = settingsModel.shown != null

    override fun onStartContentHook() {
        log("MainWindow, content started")
    }

    override fun onStopContentHook() {
    }

    override fun onLandscapeResultFinish() {
    }
}
