/*
 * Holds the HUD's shared state and parts for the screen that owns it. The controllers that always
 * exist are built here. The screen fills in the optional parts and the lateinit controllers later.
 * The listeners send events back to the screen, mostly by invalidating it so that it lays out
 * again.
 */
package app.hud

import rs.core.event.SignalListener
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.ui.UiControl
import uikit.Button

/**
 * The HUD's own layer on the [screen]: the controls over the landscape, moved and faded as one,
 * shown or hidden by the user, never shorter than its minimum height, and the parts the screen
 * lays out in it. In power saving it stops its animations.
 */
class Hud(val screen: BaseHudScreen) : UiControl() {
    private var shown = true
    var isPowerSaving = false
        private set
    var minHeight = 0f
        private set

    val glassController = GlassController()
    val fullScreenAlertController = FullScreenAlertController()
    val tipsController = TipsController()
    val noticeController = NoticeController()
    val nanoController = NanoController()
    val landscapeActionsController = LandscapeActionsController(screen)
    /**
     * Must be assigned before it is first read, or Kotlin throws
     * UninitializedPropertyAccessException. The same holds for inspectorController.
     */
    lateinit var chanceController: ChanceController
    lateinit var inspectorController: LandscapeAlarm
    /**
     * These stay null until the screen sets them, so every reader has to handle null.
     */
    var landscapeButton: LandscapeAlarm? = null
    var flowPanel: FlowPanel? = null
    var navBar: NavBar? = null
    var moreButton: Button? = null

    /** The layer under the HUD's controls, the index the inspector folder goes at. */
    val underlay: DisplayObject = DisplayObjectContainer()

    /** The band behind the top inset in landscape. */
    val backgroundLayer = ColorBox()

    /** The strip behind the bottom inset. */
    val overlayLayer = ColorBox()

    /** The corner of the actions row on a television. */
    val cornerLayer: DisplayObject = DisplayObjectContainer()

    /** The band at the landscape's bottom behind the bottom strip. */
    val backgroundHolder = ColorBox()

    val bottomStripView = BottomStrip()

    /** Set when the inspector folder should start over on the next layout. */
    var needsFolderReset = false

    /** Lays the screen out again when a part of it resized or changed. */
    val nanoListener = SignalListener<Any?> { screen.invalidate() }
    val windowListener = SignalListener<Any?> { screen.invalidate() }

    /** A tap on the info flow unfolds or folds the inspector. */
    val leftListener = SignalListener<Any?> {
        val folder = screen.inspectorFolderController
        // Expands a collapsed folder and collapses an expanded one, by animation rather than a
        // jump.
        folder.animateTo(!folder.folder().isExpanded())
    }

    /** The more button's click: the menu. */
    val landscapeListener = SignalListener<Any?> {
        // The menu gets the screen's current zoom level.
        screen.viewContext.getScreenController().showMenu(screen.zoomLevel)
    }

    fun isShown(): Boolean = shown

    fun setShown(value: Boolean) {
        // A change of visibility invalidates the screen. The power-saving and minimum-height
        // setters below only store their value.
        shown = value
        screen.invalidate()
    }

    fun setPowerSaving(value: Boolean) {
        isPowerSaving = value
    }

    fun setMinHeight(value: Float) {
        minHeight = value
    }
}
