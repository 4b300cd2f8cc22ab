/*
 * Sets up the main screen window. After the preload it loads the UI atlas, then creates the HUD
 * screen at the stage's size and shows any pending prompt on it. Prompts come from settingsModel,
 * whose change signal rebuilds the prompt panel; a prompt raised before the HUD exists waits until
 * openScreen shows it. The other hooks give the base window its banner, overlay, popup-ad and
 * feature controllers and route native UI actions to the games.
 */
package window

import android.content.Intent
import android.net.Uri
import app.controllers.OverlayController
import app.hud.AppPhoneScreen
import app.hud.PromptPanel
import app.window.AppWindow
import app.window.FeatureController
import app.window.NativeUi
import i18n.Localizer
import platform.AppContext
import platform.SpriteFactory
import rs.core.log
import rs.core.task.Task2
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import shell.PreloadTask
import scene.ScriptedScene
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController

/**
 * The main screen's window: the landscape with the HUD ([screen]) over it, the banner under it,
 * and the prompts ([settingsModel]) over it; the native UI's primary and secondary actions start
 * its games. The HUD opens once the preload finished and the app's UI atlas is loaded.
 */
class MainWindow(clientItem: String) : AppWindow(clientItem) {
    val settingsModel = ScriptedScene()

    /**
     * The value is only stored here; setBannerVisible changes it and does nothing else.
     */
    var isBannerVisible = true
        private set

    private val bannerController = BannerController()

    /** The HUD screen over the landscape, once open. */
    var screen: AppPhoneScreen? = null
        private set

    private var promptPanel: PromptPanel? = null

    init {
        // Every change of settingsModel rebuilds the prompt panel from whatever prompt is shown at
        // that moment.
        settingsModel.onChange.add { showPrompt() }
    }

    fun setBannerVisible(value: Boolean) {
        isBannerVisible = value
    }

    override fun onPreloadFinishHook() {
        log("MainWindow, preload finished")
    }

    /** The default action takes the moment back to now, ending a fling first. */
    override fun performDefaultActionHook() {
        glView.scene.landscapeHolder.touchController.stopInertia()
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
        val task = TextureAtlasLoadTask(glView.renderer, "ui/ui", 1)
        task.onFinishCallback = Task2.Callback {
            // The load can finish after the window is disposed, so the HUD opens only while the
            // window is alive and the load succeeded; a failed load opens no HUD.
            if (!isDisposed && task.isSuccess) openScreen(task.requireAtlas())
        }
        task.start()
    }

    /** Opens the HUD on the stage, over the landscape, at the stage's size. */
    private fun openScreen(atlas: TextureAtlas) {
        // Points the main atlas's sprite factory at the loaded UI atlas before the HUD screen is
        // created and initialized.
        AppContext.getAssets().getMainAtlas().spriteFactory = SpriteFactory(atlas)
        val stage = glView.stage
        val screen = AppPhoneScreen(glView)
        this.screen = screen
        stage.addChild(screen)
        screen.setSize(stage.width.toFloat(), stage.height.toFloat())
        // The first setSize covers the stage's current size, and this listener keeps the HUD
        // matching every later size.
        stage.sizeEvents.add { _: Any? -> screen.setSize(stage.width.toFloat(), stage.height.toFloat()) }
        screen.initialize(PreloadTask(glView.scene, glView.scene.landscape))
        log("MainWindow, HUD open")
        // Shows a prompt that arrived while the HUD was not yet open.
        showPrompt()
    }

    /**
     * Shows the prompt of [settingsModel] on the HUD, once open: its button acts on it and closes
     * it. The sale buys the yearly subscription as the overflow menu's "unlimited" row does; a
     * photo landscape is made by a screen the project does not hold, so its prompt only closes.
     */
    private fun showPrompt() {
        // The old panel is always closed first, so a changed or cleared prompt never leaves a
        // stale panel on screen.
        promptPanel?.close()
        promptPanel = null
        // Before the HUD opens there is nowhere to draw, so nothing is shown; openScreen calls
        // this method again once the HUD exists.
        val screen = screen ?: return
        val prompt = settingsModel.shown ?: return
        // Title and message are joined by a line break, and null parts are dropped. When both are
        // null, the localized text for the kind is shown instead; for example, kind "update" with
        // no text shows Localizer's text for "update".
        val text = listOfNotNull(prompt.title, prompt.message).joinToString("\n").ifEmpty { Localizer.get(prompt.kind) }
        val label = when (prompt.kind) {
            "update" -> "Update"
            "landscape", "easterEggHunt" -> "Open"
            "sale" -> "Unlimited"
            else -> "OK"
        }
        promptPanel = PromptPanel(screen, text, listOf(Localizer.get(label))) {
            // The prompt is closed in settingsModel before its action runs; the captured prompt
            // still supplies the kind and the landscape id.
            settingsModel.close()
            when (prompt.kind) {
                "update" -> glView.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(StoreUtil.getProductPageUrl())))
                "landscape" -> selectLandscape(prompt.landscapeId, true)
                "sale" -> YoModel.billingController.purchase(YoModel.billingModel.yearlySku)
                "easterEggHunt" -> getEasterEgg().open()
            }
        }
    }

    override fun onContentChangeHook() {
    }

    override fun onPauseHook() {
    }

    override fun onResumeAppHook() {
    }

    /**
     * True while settingsModel has a shown prompt, even before the HUD exists to display it.
     */
    override fun isPopupVisible(): Boolean = settingsModel.shown != null

    override fun onStartContentHook() {
        log("MainWindow, content started")
    }

    override fun onStopContentHook() {
    }

    override fun onLandscapeResultFinish() {
    }
}
