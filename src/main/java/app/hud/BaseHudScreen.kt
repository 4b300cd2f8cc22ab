/*
 * Base class for a HUD screen layered over a scrolling landscape. `initialize` runs once. It
 * builds the landscape nest, the HUD container, the side and bottom containers and a shared
 * `ReadConflict`, then hands off to the subclass through `initializeHud`. Landscape and context
 * changes recompute the read-conflict level from the landscape's horizon data, and the buttons
 * share that level. A vertical drag on the landscape drives `startHudTransition`, then
 * `updateHudTransition` on each move, then `finishHudTransition`, which fades the HUD and can
 * carry the inspector folder along with it. Text popups are counted so that `signals` fires
 * whenever the dialog-active state flips. Disposal undoes the subscriptions made in `initialize`.
 */
package app.hud

import alarm.AlarmPromptController
import animation.Animator
import app.AppView
import app.UiSchemeController
import yo.lib.mp.gl.landscape.context.LandscapeContext
import copyright.CopyrightBar
import device.DeviceProfile
import diagnostics.CrashLog
import effects.ArrowHint
import effects.HeartEffect
import effects.RefreshSwitchController
import effects.TextPopup
import eventbox.EventBox
import game.Game
import geom.Vec2 as Vector2
import header.Header
import layout.HorizontalLayout
import layout.VerticalLayout
import platform.AppContext
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.logInfo
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.SubTexture
import rs.lib.mp.ui.UiContainer
import app.gesture.scroll.Landscape
import scene.LandscapeChangeEvent
import app.gesture.scroll.LandscapeNest
import app.window.AppWindow
import shell.LandscapeController
import shell.PreloadTask
import threading.Threads
import tween.Tweens
import uikit.Button
import uikit.NanoMonitor
import uikit.ReadConflict
import uikit.TopBar
import yo.lib.mp.model.options.UiOptions
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Subclasses must supply `initializeHud`, and may override `getFocusedView`, `updateHudTransition`
 * and `updateHudReadConflict`. Most `lateinit` members are only usable after `initialize` has run.
 */
abstract class BaseHudScreen(val viewContext: AppView) : ScreenBase() {

    /**
     * Dispatched with no payload, only when `isDialogActive` changes value, as driven by the
     * `activeDialogCount` setter.
     */
    @JvmField
    val signals = Signal()

    val menuModel = TopBar()

    /**
     * Built on first access, and the gap reads `hudPaddingSmall` at that moment. If this is
     * touched before `initialize` sets the padding, the gap stays 0.
     */
    val actionsContainer: UiContainer by lazy {
        val layout = HorizontalLayout()
        layout.setGap(hudPaddingSmall)
        layout.setVerticalAlign(2)
        val container = UiContainer(layout)
        container.isInteractive = true
        container.setFocusable(false)
        container.name = "actionsContainer"
        container.setAutoSize(true)
        container
    }

    /**
     * Read when the more-button click runs and passed to `showMenu`.
     */
    var zoomLevel: Int = 2

    /**
     * Starts as NaN so the first `moveHud` call never equals it (NaN == NaN is false) and always
     * animates.
     */
    private var hudY: Float = Float.NaN

    /**
     * Shared glass box. `setGlassVisible` inserts or removes it next to the HUD, and
     * `showDarkGlass` tints it.
     */
    @JvmField
    val pointer = ColorBox().apply { isInteractive = true }

    /**
     * Attached to the left and bottom containers' size-change events, so any resize relayouts the
     * screen.
     */
    protected val invalidateListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            invalidate()
        }
    }

    protected val invalidateCallback: (Event) -> Unit = { e ->
        invalidate()
    }

    /**
     * When the nest swaps landscapes, the context-change subscription moves from the old landscape
     * to the new one, so only one landscape is subscribed at a time. The conflict level is
     * recomputed on every event, even when the landscape is unchanged.
     */
    private val landscapeChangeListener: (LandscapeChangeEvent) -> Unit = { _ ->
        if (currentLandscape != landscape) {
            currentLandscape?.onChange?.remove(onLandscapeContextChange)
            currentLandscape = landscape
            landscape.onChange.add(onLandscapeContextChange)
        }
        updateHudReadConflict()
    }

    /**
     * Kept in a field so the exact same function object can later be removed from
     * `landscape.onChange`.
     */
    private val onLandscapeContextChange: () -> Unit = {
        updateHudReadConflict()
    }

    /**
     * The refresh is posted to the main thread, and `isDisposed` is checked when the post runs
     * rather than when it is queued, since the screen can be disposed in between.
     */
    protected var refreshCallback: () -> Unit = {
        Threads.main().post {
            if (!isDisposed) {
                viewContext.getScreenController().refresh()
            }
        }
    }
        private set

    /**
     * `zoomLevel` is read when the posted task runs, not at click time.
     */
    protected val moreButtonClickListener: EventListener<Button> = object : EventListener<Button> {
        override fun onEvent(value: Button) {
            Threads.main().post {
                viewContext.getScreenController().showMenu(zoomLevel)
            }
        }
    }

    lateinit var refreshSwitchController: RefreshSwitchController
        protected set

    lateinit var nanoMonitor: NanoMonitor

    lateinit var landscapeController: LandscapeController

    lateinit var timeBarController: TimeBarController
        protected set

    lateinit var forecastPanelController: ForecastPanelController
        protected set

    lateinit var timeIndicatorController: TimeIndicatorController
        protected set

    lateinit var liveButtonController: LiveButtonController
        protected set

    lateinit var inspectorFolderController: InspectorFolderController
        protected set

    lateinit var infoFlowController: InfoFlowController
        protected set

    lateinit var precipitationChanceController: PrecipitationChanceController
        protected set

    lateinit var landscapeViewButtonsController: LandscapeViewButtonsController
        protected set

    lateinit var leftContainer: UiContainer
        protected set

    lateinit var bottomContainer: UiContainer
        protected set

    var sceneIndex: Int = 0

    protected var auxButton: Button? = null

    protected var alertButton: FullScreenAlertButton? = null

    lateinit var landscapeButton: LandscapeButton

    lateinit var landscapeActionsButton: LandscapeActionsButton

    lateinit var reportWeatherButton: ReportWeatherButton
        protected set

    lateinit var radarButton: RadarButton

    lateinit var testButton: Button

    protected lateinit var fullScreenAlertButton: FullScreenAlertButton

    lateinit var alarmPromptController: AlarmPromptController
        protected set

    var extraPanel: ExtraPanel? = null
        protected set

    protected var overlay: HudOverlay? = null

    lateinit var eventBox: EventBox

    @JvmField
    protected var game: Game? = null

    private var arrowHint: ArrowHint? = null

    lateinit var copyrightBar: CopyrightBar

    lateinit var timeBarContainer: Container

    protected lateinit var uiSchemeController: UiSchemeController

    lateinit var debugPanelController: DebugPanelController
        protected set

    var hudOffset: Float = 0f

    @JvmField
    var hudPadding: Float = 0f

    @JvmField
    var hudPaddingSmall: Float = 0f

    private var hudAnimator: Animator? = null

    // Hud alpha at the moment the transition started
    private var transitionStartAlpha: Float = 0f

    private var isInspectorTransitionActive = false

    private var inspectorStartProgress: Float = 0f

    protected var initialized = false
        private set

    lateinit var hudReadConflict: ReadConflict
        private set

    lateinit var hud: Hud
        protected set

    lateinit var topBar: TopBar

    // Number of text popups currently shown
    private var activeDialogCount: Int = 0
        set(value) {
            if (field != value) {
                val wasActive = isDialogActive()
                field = value
                if (wasActive != isDialogActive()) {
                    signals.dispatch()
                }
            }
        }

    lateinit var bottomInsetBar: ColorBox

    private var currentLandscape: Landscape? = null

    /**
     * Setting the current value returns early. Otherwise each dependent controller updates before
     * the final `invalidate`, so all of them must already exist, which means `initialize` must
     * have run.
     */
    var viewMode: Int = 0
        set(value) {
            if (field == value) {
                return
            }
            field = value
            liveButtonController.update()
            timeIndicatorController.update()
            inspectorFolderController.updateLayout()
            landscapeViewButtonsController.update()
            precipitationChanceController.update()
            infoFlowController.update()
            invalidate()
        }

    lateinit var header: Header
        protected set

    private var renderTextureSprite: Sprite? = null

    // Shows the stage render texture on top of the stage
    var isRenderTextureVisible: Boolean = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            var sprite = renderTextureSprite
            if (sprite == null) {
                val texture = requireStage().getRenderer().getRenderTexture()
                val region = SubTexture(texture, Rectangle(0f, 0f, texture.getPixelWidth(), texture.getPixelHeight()))
                sprite = Sprite(region)
                val scale = requireStage().getUiManager().getScale()
                sprite.y = scale * (if (DeviceProfile.isTvLayout()) 100f else 400f)
                val spriteScale: Float
                if (DeviceProfile.isTvLayout()) {
                    spriteScale = 1f
                } else {
                    spriteScale = 0.65f
                }
                sprite.scaleX = spriteScale
                sprite.scaleY = spriteScale
                requireStage().addChild(sprite)
                renderTextureSprite = sprite
            }
            sprite.isVisible = value
        }

    /**
     * Alpha is reset to 0 on every call, so callers that want a visible tint must set it
     * afterwards, as `showDarkGlass` does. Position 1 uses the index just after `hud`, and other
     * values use `hud`'s own index. If `hud` is not a child, `indexOf` gives -1, so the index
     * becomes 0 or -1.
     */
    fun setGlassVisible(visible: Boolean, position: Int = 2) {
        pointer.alpha = 0f
        val index = if (position == 1) children.indexOf(hud) + 1 else children.indexOf(hud)
        DisplayUtil.setChildVisible(this, pointer, visible, index)
        invalidate()
    }

    /**
     * The landscape horizon is mapped from landscape content space to this screen's space. When it
     * lies below `hudOffset`, the popup top is moved 20% of the way down. For example, `hudOffset`
     * 100 and horizon 600 give a top of 200. The sky fades out over 1 s while the popup shows and
     * back in over 2 s once it hides, unless the screen is already disposed.
     */
    private fun createTextPopup(text: String): TextPopup {
        val uiManager = viewContext.getHost().getUiManager()
        val fontStyles = uiManager.getFontStyles()
        val landscapeView = landscape.getView()
        val root = landscapeView.content.getDisplayObject()
        val point = Vector2(0f, landscapeView.getHorizonLevel())
        root.localToGlobal(point, point)
        globalToLocal(point, point)
        val horizonY = point.getData()[1]
        val popup = TextPopup(fontStyles, this)
        popup.setCenterX(width / 2f)
        popup.setTopY(hudOffset)
        if (!horizonY.isNaN()) {
            val top = hudOffset
            if (top < horizonY) {
                popup.setTopY(top + (horizonY - top) * 0.2f)
            }
        }
        popup.setMode(1)
        popup.setStartScale(1.2f)
        popup.setEndScale(2.4f)
        popup.setDuration(4000L)
        // The scheme must provide both properties. A missing color records the current scheme in
        // `CrashLog` and then throws.
        val alpha = uiManager.getProperty("alpha") as Float
        val color = uiManager.getProperty("color")
        if (color == null) {
            CrashLog.setValue("scheme", uiManager.getScheme().toString())
            throw IllegalStateException("color is null, see scheme variable")
        }
        popup.setTextColor(color as Int)
        popup.setTextAlpha(alpha)
        val textField = popup.getTextField()
        textField.setText(text)
        textField.setMaxWidth(600 * uiManager.getScale())
        val sky = landscape.getView().getSky()
        val fadeOut = sky.getAlphaAnimator()
        fadeOut.setTarget(0f)
        fadeOut.setDuration(1000L)
        fadeOut.start()
        popup.onHide().onceListener(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                if (!isDisposed) {
                    val fadeIn = sky.getAlphaAnimator()
                    fadeIn.setTarget(1f)
                    fadeIn.setDuration(2000L)
                    fadeIn.start()
                }
            }
        })
        return popup
    }

    private fun focusedView(): DisplayObject? {
        return getFocusedView()
    }

    /**
     * While the screen controller is busy, the double touch is marked consumed.
     */
    private fun onDoubleTouch(e: Event) {
        e.consumed = viewContext.getScreenController().isBusy()
    }

    /**
     * Only unconsumed events with action 0 are handled. Key 19 goes to `onArrowUp`, key 20 to
     * `onArrowDown`, and key 68 opens the easter egg on the main thread. Every other key is
     * ignored.
     */
    private fun onKey(e: RsKeyEvent) {
        val keyCode = e.getKeyCode()
        val action = e.getAction()
        if (!e.consumed && action == 0) {
            if (keyCode != 19) {
                if (keyCode == 20) {
                    onArrowDown(e)
                    return
                }
                if (keyCode == 68) {
                    Threads.main().post {
                        getAppWindow().getEasterEgg().open()
                    }
                    return
                }
            } else {
                onArrowUp(e)
            }
        }
    }

    /**
     * Focus on the time bar moves down to the landscape button. Otherwise, when a focused view
     * exists, focus goes to the live button if it is visible, and the event is consumed even when
     * it is not. In this base class `getFocusedView` returns null, so only the time-bar branch
     * acts.
     */
    private fun onArrowDown(e: RsKeyEvent) {
        if (timeBarController.getFocusView().isFocused()) {
            landscapeButton.setFocused(true)
            e.consumed = true
            return
        }
        if (focusedView() != null) {
            if (liveButtonController.isButtonVisible()) {
                liveButtonController.getButton().setFocused(true)
            }
            e.consumed = true
        }
    }

    /**
     * Only acts when `getFocusedView` reports a view, which in this base class never happens.
     */
    private fun onArrowUp(e: RsKeyEvent) {
        if (focusedView() != null) {
            timeBarController.getFocusView().setFocused(true)
            e.consumed = true
        }
    }

    private fun onSafeInsetsChange() {
        invalidate()
    }

    private fun onWindowModeChange() {
        invalidate()
    }

    fun showDarkGlass(visible: Boolean) {
        showDarkGlass(visible, 1)
    }

    /**
     * `setGlassVisible` zeroes the alpha first, which is why 0.5 is applied after it.
     */
    fun showDarkGlass(visible: Boolean, position: Int) {
        setGlassVisible(visible, position)
        pointer.alpha = 0.5f
        pointer.color = 0
        invalidate()
    }

    fun getLandscapeContext(): LandscapeContext {
        return landscapeController.getContext()
    }

    /**
     * Throws `IllegalStateException` if `addGame` has not been called.
     */
    fun removeGame() {
        val game = checkNotNull(game)
        removeChild(game)
        invalidate()
    }

    /**
     * Guarded by `check` so a second call throws. The padding is floored per scale: at scale 2.5
     * it is floor(10)=10, or floor(20)=20 on screens that are not small.
     */
    open fun initialize(preloadTask: PreloadTask) {
        check(!initialized)
        initialized = true
        val stage = requireStage()
        val uiManager = stage.getUiManager()
        val scale = uiManager.getScale()
        hudPadding = floor(4 * scale)
        if (!DeviceProfile.isSmallScreen()) {
            hudPadding = floor(8 * scale)
        }
        hudPaddingSmall = hudPadding
        hud = Hud(this)
        hud.name = "hud"
        // The nest is created before anything that reads `getLandscapeNest`, and it is added as a
        // child before `hud`, so the HUD sits above it.
        setLandscapeNest(LandscapeNest(preloadTask.getModel()))
        logInfo("After LandscapeNest created, landscapeNest=" + getLandscapeNest())
        getLandscapeNest().onLandscapeChange.add(landscapeChangeListener)
        val landscape = getLandscapeNest().landscape
        landscape.onChange.add(onLandscapeContextChange)
        val schemeController = UiSchemeController(uiManager, getLandscapeNest())
        schemeController.start()
        uiSchemeController = schemeController
        hudReadConflict = ReadConflict()
        landscapeController = LandscapeController(viewContext, getLandscapeNest(), preloadTask.getModel())
        landscapeController.setLandscape(preloadTask.landscape)
        // Tracks the landscape whose `onChange` holds the subscription, so a later swap or dispose
        // removes it from the right object.
        currentLandscape = landscape
        addChild(getLandscapeNest())
        refreshSwitchController = RefreshSwitchController(this)
        // These four subscriptions are removed in `doBeforeChildrenDispose` using the same
        // function references.
        getLandscapeNest().getView().onDoubleTouch.add(::onDoubleTouch)
        getLandscapeNest().getView().dragStartEvent.add(::onHudDragStart)
        getLandscapeNest().getView().dragMoveEvent.add(::onHudDragMove)
        getLandscapeNest().getView().dragEndEvent.add(::onHudDragEnd)
        addChild(hud)
        copyrightBar = CopyrightBar(this)
        eventBox = EventBox(viewContext)
        val leftLayout = VerticalLayout()
        leftLayout.setGap(hudPadding)
        leftContainer = UiContainer(leftLayout)
        leftContainer.name = "leftContainer"
        leftContainer.setAutoSize(true)
        leftContainer.onSizeChange.addListener(invalidateListener)
        val bottomLayout = HorizontalLayout()
        bottomLayout.setGap(hudPaddingSmall)
        bottomContainer = UiContainer(bottomLayout)
        bottomContainer.name = "bottomContainer"
        bottomContainer.setAutoSize(true)
        bottomContainer.onSizeChange.addListener(invalidateListener)
        nanoMonitor = NanoMonitor()
        getAppWindow().getWindowModeChanged().add(::onWindowModeChange)
        getAppWindow().safeInsetsChanged.add(::onSafeInsetsChange)
        stage.getKeySignal().add(::onKey)
        val button = Button()
        button.setReadConflict(hudReadConflict)
        button.setStyleName("round-button")
        val icon = AppContext.get().getSpriteTree().createSprite("egg")
        icon.scale = 0.4f
        button.setIcon(icon)
        button.onClick.add {
            Threads.main().post {
                getAppWindow().getEasterEgg().open()
            }
        }
        testButton = button
        // Runs after the containers, `hudReadConflict`, `landscapeController` and `testButton`
        // exist, so the subclass can use them.
        initializeHud()
        debugPanelController = DebugPanelController(viewContext)
        debugPanelController.attach()
        // Flushes the thread controller's queue as the last step of setup.
        threadController.getQueue().flush()
    }

    /**
     * `validate` right after `invalidate` lays the screen out at once, instead of waiting for the
     * next pass.
     */
    fun addGame(game: Game) {
        addChild(game)
        this.game = game
        invalidate()
        validate()
    }

    /**
     * Skipped entirely before `initialize`, because reading the unset `lateinit` fields would
     * throw.
     */
    override fun doBeforeChildrenDispose() {
        if (initialized) {
            pointer.dispose()
            getLandscapeNest().getView().onDoubleTouch.remove(::onDoubleTouch)
            getLandscapeNest().getView().dragStartEvent.remove(::onHudDragStart)
            getLandscapeNest().getView().dragMoveEvent.remove(::onHudDragMove)
            getLandscapeNest().getView().dragEndEvent.remove(::onHudDragEnd)
            uiSchemeController.dispose()
            eventBox.dispose()
            leftContainer.onSizeChange.removeListener(invalidateListener)
            bottomContainer.onSizeChange.removeListener(invalidateListener)
            nanoMonitor.dispose()
            debugPanelController.detach()
            refreshSwitchController.dispose()
            landscapeController.dispose()
            val landscape = currentLandscape
            if (landscape != null) {
                landscape.onChange.remove(onLandscapeContextChange)
                currentLandscape = null
            }
            getLandscapeNest().onLandscapeChange.remove(landscapeChangeListener)
            alertButton = null
            getAppWindow().getWindowModeChanged().remove(::onWindowModeChange)
            getAppWindow().safeInsetsChanged.remove(::onSafeInsetsChange)
            requireStage().getKeySignal().remove(::onKey)
        }
    }

    /**
     * The area spans from `hudOffset` down to the horizon when the horizon lies lower. It is then
     * grown to at least 200*scale, expanding equally up and down. At scale 2 an area of 300
     * becomes 400 with its top raised by 50. Item scale makes the heart sprite 20*scale pixels
     * wide: a 40 px sprite at scale 2 gives 1.0.
     */
    fun createHeartEffect(): HeartEffect {
        val areaWidth = width
        var areaHeight = height
        var top = hudOffset
        val landscapeView = landscape.getView()
        val root = landscapeView.content.getDisplayObject()
        val point = Vector2()
        val horizonLevel = landscapeView.getHorizonLevel()
        point.getData()[1] = horizonLevel
        root.localToGlobal(point, point)
        globalToLocal(point, point)
        val horizonY = point.getData()[1]
        if (!horizonY.isNaN() && hudOffset < horizonY) {
            areaHeight = horizonY - top
        }
        val currentStage = checkNotNull(stage)
        val scale = currentStage.getUiManager().getScale()
        val minHeight = 200 * scale
        if (areaHeight < minHeight) {
            top -= (minHeight - areaHeight) / 2
            areaHeight = minHeight
        }
        val effect = HeartEffect(landscapeController.getContext())
        effect.setSpriteName("Heart")
        effect.x = 0f
        effect.y = top
        effect.width = areaWidth
        effect.height = areaHeight
        val spriteFactory = checkNotNull(AppContext.get().getAssets().getMainAtlas().spriteFactory)
        val sprite = spriteFactory.create(effect.getSpriteName()) as Sprite
        effect.setItemScale(20 * scale / sprite.width)
        effect.setMaxItemScale(effect.getItemScale() * 2f)
        effect.setItemAlpha(if (getLandscapeContext().light.isDark()) 0.15f else 0.45f)
        effect.setDuration(6000L)
        effect.setCount(7)
        return effect
    }

    fun getAppWindow(): AppWindow {
        return viewContext.getWindow()
    }

    /**
     * An active inspector transition snaps to finish when progress is exactly 0 or 1. Otherwise it
     * animates to the nearer side, expanding when progress is above 0.5. Touch input disabled by
     * `startHudTransition` is re-enabled here. The actions container stays visible only if the
     * final alpha is above 0.5.
     */
    fun finishHudTransition(alpha: Float) {
        val progress = inspectorFolderController.getProgress()
        val expand = progress > 0.5
        if (isInspectorTransitionActive) {
            isInspectorTransitionActive = false
            inspectorFolderController.setDragging(false)
            if (progress == 0f || progress == 1f) {
                inspectorFolderController.finish()
            } else {
                inspectorFolderController.animateTo(expand)
            }
        }
        forecastPanelController.getTouchArea().isInteractive = true
        timeBarController.getFocusView().isInteractive = true
        if (!DeviceProfile.isTvLayout() && getAppWindow().getWindowMode() != 2) {
            actionsContainer.isInteractive = true
            actionsContainer.isVisible = alpha > 0.5f
        }
    }

    /**
     * The button is added to `actionsContainer` and shares `hudReadConflict`. Its padding is
     * 4*scale on both axes.
     */
    protected fun createMoreButton(position: Int): Button {
        val scale = requireStage().getUiManager().getScale()
        val button = Button()
        val spriteTree = AppContext.get().getSpriteTree()
        button.setStyleName("round-button")
        button.onClick.addListener(moreButtonClickListener)
        actionsContainer.addChild(button)
        button.setFocusable(true)
        button.setIcon(Sprite(spriteTree.getTexture("ic_more_vert_white_24dp")))
        val padding = 4 * scale
        button.setHorizontalPadding(padding)
        button.setVerticalPadding(padding)
        button.setReadConflict(hudReadConflict)
        return button
    }

    /**
     * The inspector's progress follows the alpha change since the transition started, clamped to
     * 0..1. For example, a start alpha of 1 with an expanded inspector (start progress 1) at alpha
     * 0.4 gives 1 + 0.4 - 1 = 0.4.
     */
    open fun updateHudTransition(alpha: Float) {
        timeBarController.getTimeBar().getTrack().setContentAlpha(alpha)
        timeBarController.getTimeBar().alpha = alpha
        forecastPanelController.getPanel().alpha = alpha
        if (!DeviceProfile.isTvLayout()) {
            actionsContainer.alpha = alpha
        }
        val panel = extraPanel
        if (panel != null && panel.isVisible) {
            panel.alpha = alpha
        }
        if (isInspectorTransitionActive) {
            val progress = min(1f, max(0f, inspectorStartProgress + alpha - transitionStartAlpha))
            inspectorFolderController.setProgress(progress)
        }
    }

    /**
     * Must precede `updateHudTransition` and `finishHudTransition`. The inspector is carried along
     * only if it can move, which excludes small screens in landscape orientation. It must also be
     * open or enabled in options, and its expanded state must differ from the target `show`. Its
     * start progress is taken from the folder when open, otherwise 1 or 0. Touch input is disabled
     * during the transition, and the actions container is forced visible so it can fade.
     */
    fun startHudTransition(startAlpha: Float, show: Boolean) {
        val stage = requireStage()
        transitionStartAlpha = startAlpha
        val isPortrait = stage.isPortrait()
        val canMoveInspector = !(DeviceProfile.isSmallScreen() && !isPortrait)
        val inspector = checkNotNull(inspectorFolderController.getInspector())
        val active = canMoveInspector &&
            (inspectorFolderController.isOpen() || UiOptions.Hud.inspector.isVisible) &&
            inspector.isExpanded() != show
        isInspectorTransitionActive = active
        if (active) {
            if (!show) {
                inspectorFolderController.getFolder().setOpen(false)
            }
            inspectorStartProgress = if (inspector.isExpanded()) 1f else 0f
            if (inspectorFolderController.isOpen()) {
                inspectorStartProgress = inspectorFolderController.getProgress()
            }
            inspectorFolderController.setDragging(true)
            inspectorFolderController.setTargetExpanded(show)
        }
        forecastPanelController.getTouchArea().isInteractive = false
        timeBarController.getFocusView().isInteractive = false
        if (!DeviceProfile.isTvLayout() && getAppWindow().getWindowMode() != 2) {
            actionsContainer.isInteractive = false
            actionsContainer.isVisible = true
        }
    }

    /** The HUD's alpha that the vertical drag on the landscape has come to. */
    private var hudDragAlpha = 1f

    /** A vertical drag on the landscape hides the HUD when shown, or shows it when hidden, as it goes. */
    private fun onHudDragStart(e: Any?) {
        hudDragAlpha = if (hud.isShown()) 1f else 0f
        startHudTransition(hudDragAlpha, !hud.isShown())
    }

    /**
     * Does nothing without a drag start point. Progress is the downward distance over 100*scale,
     * clamped to 0..1. At scale 2, 50 px down gives 0.25, which is alpha 0.75 if the HUD was
     * shown. Upward motion clamps to 0.
     */
    private fun onHudDragMove(e: Any?) {
        val start = getLandscapeNest().getView().startPoint ?: return
        val progress = min(1f, max(0f, ((e as MotionEvent).getY() - start.y) / (100 * requireStage().getUiManager().getScale())))
        hudDragAlpha = if (hud.isShown()) 1f - progress else progress
        updateHudTransition(hudDragAlpha)
    }

    /** Let go, the HUD settles on the nearer end. */
    private fun onHudDragEnd(e: Any?) {
        // Ends exactly at alpha 1 or 0, so the last update, the finish and `setShown` all agree.
        val shown = hudDragAlpha > 0.5f
        updateHudTransition(if (shown) 1f else 0f)
        finishHudTransition(if (shown) 1f else 0f)
        hud.setShown(shown)
    }

    /**
     * The base class reports no focused view, which disables the arrow-key branches that depend on
     * it.
     */
    protected open fun getFocusedView(): DisplayObject? {
        return null
    }

    fun isDialogActive(): Boolean {
        return activeDialogCount != 0
    }

    fun isRegularMode(): Boolean {
        return getAppWindow().getMode() == AppWindow.Mode.REGULAR
    }

    override fun doLayoutChange() {
        updateHudReadConflict()
    }

    /**
     * The first call creates the 250 ms animator and places the HUD at `y` at once. Later calls
     * retarget the animator and restart it, cancelling any run in progress.
     */
    protected fun moveHud(y: Float) {
        if (hudY == y) {
            return
        }
        hudY = y
        var animator = hudAnimator
        if (animator == null) {
            animator = Tweens.animateY(hud)
            animator.setDuration(250L)
            hudAnimator = animator
            hud.y = y
        }
        animator.setTarget(y)
        if (animator.isRunning()) {
            animator.cancel()
        }
        animator.start()
    }

    /**
     * The count rises before the popup starts and falls when it finishes, so overlapping messages
     * keep `isDialogActive` true until the last one ends.
     */
    fun showMessage(text: String) {
        val popup = createTextPopup(text)
        popup.onFinish().onceListener(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                activeDialogCount = activeDialogCount - 1
            }
        })
        activeDialogCount = activeDialogCount + 1
        popup.start()
    }

    /**
     * Skipped until the screen has a height. The level is -1 when the manifest gives -1. Otherwise
     * it is height + rootScale*(hudConflictLevel*vectorScale - landY). For example, 1000 +
     * 0.5*(300*2 - 800) = 900.
     */
    open fun updateHudReadConflict() {
        if (height.isNaN()) {
            return
        }
        val info = checkNotNull(landscape.getInfo())
        val hudConflictLevel = info.manifest.defaultView.hudConflictLevel
        var level = -1
        if (hudConflictLevel != -1) {
            val landscapeView = landscape.getView()
            val root = landscapeView.content.getDisplayObject()
            level = (height + root.scale * (-landscapeView.getLandY() + hudConflictLevel * landscapeView.getVectorScale())).toInt()
        }
        hudReadConflict.setLevel(level)
    }

    /**
     * Created once on first request and reused afterwards.
     */
    protected fun requireArrowHint(): ArrowHint {
        var hint = arrowHint
        if (hint == null) {
            hint = ArrowHint()
            hint.direction = 3
            arrowHint = hint
        }
        return hint
    }

    /**
     * Called exactly once, near the end of `initialize`.
     */
    protected abstract fun initializeHud()

    companion object
}
