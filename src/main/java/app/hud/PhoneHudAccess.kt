/*
 * Exposes the base screen's fields and the Hud's parts under the names the phone HUD screen uses.
 * These read and write through to the same objects. A few derive values. hudOffsetBottom is 0 with
 * an empty bottom container, otherwise its height plus the padding: 48 and 8 give 56. The content
 * counts as ready once the weather's update time is above 0.
 */
package app.hud

import app.AppView
import app.controllers.OverlayController
import app.display.GlView
import app.window.MomentModel
import app.window.WindowModel
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Sizable
import rs.lib.mp.pixi.Stage
import rs.lib.mp.ui.UiManager
import text.TextStyle
import uikit.Button

// The forms the phone HUD screen reads its base, its parts and its view in.

fun Sizable.getWidth(): Float = width

fun Sizable.getHeight(): Float = height

fun BaseHudScreen.viewContext(): AppView = viewContext

/**
 * A property form of isRegularMode(), evaluated on every read.
 */
val BaseHudScreen.isRegularMode: Boolean
    get() = isRegularMode()

fun BaseHudScreen.viewMode(): Int = viewMode

/**
 * These getters and setters read and write the base screen's own fields directly.
 */
fun BaseHudScreen.header() = header

fun BaseHudScreen.forecastPanelController() = forecastPanelController

fun BaseHudScreen.timeBarController() = timeBarController

fun BaseHudScreen.timeIndicatorController() = timeIndicatorController

fun BaseHudScreen.inspectorFolderController() = inspectorFolderController

fun BaseHudScreen.liveButtonController() = liveButtonController

fun BaseHudScreen.actionsContainer() = actionsContainer

fun BaseHudScreen.landscapeButton() = landscapeButton

fun BaseHudScreen.setLandscapeButton(value: LandscapeButton) {
    landscapeButton = value
}

fun BaseHudScreen.landscapeActionsButton() = landscapeActionsButton

fun BaseHudScreen.setLandscapeActionsButton(value: LandscapeActionsButton) {
    landscapeActionsButton = value
}

fun BaseHudScreen.reportWeatherButton() = reportWeatherButton

fun BaseHudScreen.radarButton() = radarButton

fun BaseHudScreen.setRadarButton(value: RadarButton) {
    radarButton = value
}

fun BaseHudScreen.leftContainer() = leftContainer

fun BaseHudScreen.bottomContainer() = bottomContainer

fun BaseHudScreen.nanoMonitor() = nanoMonitor

fun BaseHudScreen.copyrightBar() = copyrightBar

fun BaseHudScreen.landscapeController() = landscapeController

fun BaseHudScreen.timeBarContainer() = timeBarContainer

fun BaseHudScreen.setTimeBarContainer(value: rs.lib.mp.pixi.Container) {
    timeBarContainer = value
}

fun BaseHudScreen.setTopBar(value: uikit.TopBar) {
    topBar = value
}

fun BaseHudScreen.setBottomInsetBar(value: rs.lib.mp.pixi.ColorBox) {
    bottomInsetBar = value
}

/**
 * glassOffset returns this same value, so the glass starts where the HUD offset puts it.
 */
fun BaseHudScreen.setHudOffset(value: Float) {
    hudOffset = value
}

/** Where the glass under the controls starts: below the HUD. */
fun BaseHudScreen.glassOffset(): Float = hudOffset

/** What the HUD takes at the bottom beside the copyright bar and the insets: the bottom container's row. */
fun BaseHudScreen.hudOffsetBottom(): Float =
    if (bottomContainer.children.isEmpty()) 0f else bottomContainer.height + hudPadding

/** The glass over the landscape. */
val BaseHudScreen.glassPanel: rs.lib.mp.pixi.ColorBox
    get() = pointer

/** The renderer drawing the landscape, whose viewport the HUD leaves to it. */
val BaseHudScreen.landscapeSurface: Renderer?
    get() = stage?.renderer

/** The landscape's viewport: the renderer draws that much of the view. */
fun Renderer.setViewport(x: Float, y: Float, width: Float, height: Float) = setSize(width, height)

/**
 * From here on, the getters and setters forward to the screen's Hud.
 */
fun BaseHudScreen.underlay() = hud.underlay

fun BaseHudScreen.backgroundLayer() = hud.backgroundLayer

fun BaseHudScreen.overlayLayer() = hud.overlayLayer

fun BaseHudScreen.cornerLayer() = hud.cornerLayer

fun BaseHudScreen.backgroundHolder() = hud.backgroundHolder

fun BaseHudScreen.bottomStripView() = hud.bottomStripView

fun BaseHudScreen.glassController() = hud.glassController

fun BaseHudScreen.fullScreenAlertController() = hud.fullScreenAlertController

fun BaseHudScreen.tipsController() = hud.tipsController

fun BaseHudScreen.noticeController() = hud.noticeController

fun BaseHudScreen.nanoController() = hud.nanoController

fun BaseHudScreen.landscapeActionsController() = hud.landscapeActionsController

/**
 * Reading this before setChanceController throws, because the Hud field is lateinit.
 * inspectorController below works the same way.
 */
fun BaseHudScreen.chanceController() = hud.chanceController

fun BaseHudScreen.setChanceController(value: ChanceController) {
    hud.chanceController = value
}

fun BaseHudScreen.inspectorController() = hud.inspectorController

fun BaseHudScreen.setInspectorController(value: LandscapeAlarm) {
    hud.inspectorController = value
}

fun BaseHudScreen.landscapeButtonOrNull() = hud.landscapeButton

/**
 * Stores a LandscapeAlarm in the Hud's landscapeButton field; null clears it.
 */
fun BaseHudScreen.setLandscapeButtonOrNull(value: LandscapeAlarm?) {
    hud.landscapeButton = value
}

fun BaseHudScreen.flowPanelOrNull() = hud.flowPanel

fun BaseHudScreen.setFlowPanel(value: FlowPanel?) {
    hud.flowPanel = value
}

fun BaseHudScreen.navBarOrNull() = hud.navBar

fun BaseHudScreen.setNavBar(value: NavBar?) {
    hud.navBar = value
}

fun BaseHudScreen.moreButton() = hud.moreButton

fun BaseHudScreen.setMoreButton(value: Button?) {
    hud.moreButton = value
}

/**
 * Read-only here; the flag is set on the Hud itself.
 */
val BaseHudScreen.needsFolderReset: Boolean
    get() = hud.needsFolderReset

val BaseHudScreen.nanoListener
    get() = hud.nanoListener

val BaseHudScreen.leftListener
    get() = hud.leftListener

val BaseHudScreen.windowListener
    get() = hud.windowListener

val BaseHudScreen.landscapeListener
    get() = hud.landscapeListener

/** The overlays over the stage: the window's. */
fun BaseHudScreen.stageOverlay(): OverlayController = getAppWindow().overlayController

/**
 * Returns the same controller, so overlayManager() and the controller can be used interchangeably.
 */
fun OverlayController.overlayManager(): OverlayController = this

/** The overlay shown, if any. */
fun OverlayController.currentOverlay(): Any? = getActive()

fun AppView.uiContext(): UiManager = stage.getUiManager()

fun AppView.stage(): Stage = stage

/**
 * Casts the view to GlView; a view of any other type throws ClassCastException.
 */
fun AppView.model(): WindowModel = (this as GlView).model

/** How the window shows the view: its window mode. */
fun AppView.displayMode(): Int = appWindow.getWindowMode()

/**
 * Builds a new wrapper on each call. The wrapper reads the root window insets only when top or
 * bottom is asked for.
 */
fun AppView.insets(): ViewInsets = ViewInsets(this)

fun WindowModel.content(): MomentModel = momentModel

/** Whether the moment's weather has come: it has an update time. */
val MomentModel.state: ContentState
    get() = ContentState(weather.meta.updateTime > 0L)

/**
 * Holds the readiness that state computed once. It does not follow later weather updates.
 */
class ContentState(private val ready: Boolean) {
    fun isReady(): Boolean = ready
}

/** The system bars' insets over [view], in pixels. */
class ViewInsets(private val view: AppView) {
    /**
     * Gives 0 when the view has no root window insets. Top is a Float, while bottom stays an Int.
     */
    fun top(): Float = (view.rootWindowInsets?.systemWindowInsetTop ?: 0).toFloat()

    fun bottom(): Int = view.rootWindowInsets?.systemWindowInsetBottom ?: 0
}

/**
 * The same manager as getUiManager, under another name.
 */
fun Stage.uiManager(): UiManager = getUiManager()

fun UiManager.scale(): Float = getScale()

fun UiManager.textStyles(): rs.lib.mp.ui.FontStyles = getFontStyles()

/**
 * The compact style maps to the regular font style, and the regular style maps to the large one.
 */
fun rs.lib.mp.ui.FontStyles.compactStyle(): TextStyle = regular

fun rs.lib.mp.ui.FontStyles.regularStyle(): TextStyle = large

/**
 * Reads the landscape's info through getInfo on every call.
 */
fun app.gesture.scroll.Landscape.info(): yo.lib.mp.model.landscape.LandscapeInfo = getInfo()
