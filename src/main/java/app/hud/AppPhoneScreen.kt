package app.hud

import ads.AdEventListener
import alarm.AlarmPrompt
import color.ColorTransforms
import headers.GlowHeader
import inspector.InspectorData
import network.ConnectivityChecker
import overlay.BasicOverlay
import nav.DebugFlags
import nav.Diagnostics
import rs.core.event.SignalListener
import rs.core.severe
import rs.lib.mp.pixi.ChildUtils
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Graphics
import rs.lib.mp.pixi.TextureBounds
import surface.GlView
import widgets.TripButton
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions
import kotlin.math.floor
import kotlin.math.max

class AppPhoneScreen(view: GlView) : BaseHudScreen(view) {
    /**
     * Starts true, so until refreshState first runs, updateEnabledState turns power saving on
     * whenever isRegularMode holds.
     */
    private var isPowerSaving = true

    private val optionsListener = object : SignalListener<Any?> {
        // The value is ignored: any options change triggers a full recompute. The isDisposed guard
        // covers events that arrive before the posted detach in doBeforeChildrenDispose has run.
        override fun onEvent(value: Any?) {
            if (isDisposed) return
            refreshState()
        }
    }

    private fun updateEnabledState() {
        // Power saving reaches hud only in regular mode; outside it, hud gets false whatever the
        // options say.
        hud.setPowerSaving(isPowerSaving && isRegularMode)
    }

    private fun refreshState() {
        Diagnostics.mainThread().assertThread()
        // Any one of the option or the three DebugFlags forces power saving on.
        isPowerSaving = GeneralOptions.isPowerSavingMode()
                || DebugFlags.isTv || DebugFlags.isKiosk || DebugFlags.isDemo

        // Only the field is updated here. Pushing it to hud is queued on threadController, and the
        // screen may be disposed before the queued block runs, hence the second isDisposed check.
        threadController.post {
            if (isDisposed) return@post
            updateEnabledState()
        }
    }

    override fun doBeforeChildrenDispose() {
        // Teardown runs only when initialized is true. Each step undoes something set up in
        // initializeHud or created lazily in onLayoutChanged.
        if (initialized) {
            header().dispose()
            forecastPanelController().dispose()
            timeBarController().dispose()
            timeIndicatorController().dispose()
            inspectorFolderController().dispose()
            glassController().dispose()
            liveButtonController().dispose()
            // Removes the listener added in initializeHud before the chance controller itself is
            // disposed.
            chanceController().chanceView().onResize.remove(nanoListener)
            chanceController().dispose()
            fullScreenAlertController().dispose()

            actionsContainer().onResize.remove(nanoListener)

            landscapeButton().dispose()

            landscapeActionsButton().dispose()

            reportWeatherButton().dispose()
            radarButton().dispose()
            // The flow panel exists only after a layout pass has shown it, so it may be null.
            // leftListener was added only when the panel was interactive, hence the has() check
            // before removal.
            flowPanelOrNull()?.let {
                if (it.onTap.has(leftListener)) {
                    it.onTap.remove(leftListener)
                }
                it.dispose()
            }

            // Detaching is posted to the main thread, matching the posted attach in initializeHud.
            Diagnostics.mainThread().post {
                detachOptionsListener()
            }

            // The more button is made only in landscape layout passes, so it may be absent.
            moreButton()?.let {
                it.onClick.remove(landscapeListener)
                setMoreButton(null)
            }

            // Mirrors onChange.add(windowListener) in initializeHud.
            inspectorController().onChange.detach(windowListener)
        }

        // The base teardown runs after this screen's own controllers are released.
        super.doBeforeChildrenDispose()
    }

    override fun initializeHud() {
        // Controllers are created first, and their views are attached to hud and timeBarContainer
        // afterwards. Later steps call accessors such as forecastPanelController(), which rely on
        // the assignments made here.
        header = GlowHeader(viewContext().uiContext())
        setTopBar(TopBar())

        setBottomInsetBar(Graphics().apply { setName("bottomBar") })

        forecastPanelController = StationItem(viewContext())
        timeBarController = ForecastBar(viewContext())

        timeIndicatorController = IForecastBar(this)
        val content = viewContext().model().content()
        val inspectorData = InspectorData(content)
        val tripButton = TripButton(content)
        inspectorFolderController = InspectorFolder(this, inspectorData, tripButton)
        infoFlowController = InfoFlow(this)
        liveButtonController = LiveButton(this)
        setChanceController(ChanceController(this))
        // Paired with the removal in doBeforeChildrenDispose.
        chanceController().chanceView().onResize.add(nanoListener)
        landscapeViewButtonsController = ViewButtons(this)
        alarmPromptController = AlarmPrompt(this)
        setTimeBarContainer(DisplayContainer())
        // Add order fixes stacking within hud: underlay, then header, then the time bar container.
        hud.addChild(underlay())
        hud.addChild(header())
        hud.addChild(timeBarContainer())

        // The time bar is handed to the forecast panel before both are added to the container.
        forecastPanelController().forecastPanel().attachTimeBar(timeBarController().timeBar())
        timeBarContainer().addChild(forecastPanelController().forecastPanel())

        timeBarContainer().addChild(timeBarController().timeBar())
        timeBarContainer().addChild(timeIndicatorController().timeIndicator())

        setLandscapeButton(LandscapeButton(viewContext()))
        reportWeatherButton = ReportWeatherButton(viewContext())
        setRadarButton(RadarButton(viewContext()))

        timeBarContainer().addChild(actionsContainer())
        // Removed again in doBeforeChildrenDispose.
        actionsContainer().onResize.add(nanoListener)

        // The inspector starts hidden and compact. onLayoutChanged attaches it on every pass but
        // positions it only when it is already visible.
        setInspectorController(LandscapeAlarm(viewContext()).apply {
            setVisible(false)
            setCompactMode(true)
            onChange.add(windowListener)
        })

        setLandscapeActionsButton(LandscapeActions(viewContext()))
        landscapeActionsController().start(landscapeActionsButton())

        addChild(leftContainer())
        addChild(bottomContainer())

        hud.setShown(UiOptions.hud.isVisible())
        // The keys start from the time bar.
        timeBarController().getFocusView().setFocused(true)

        // Posted rather than called directly, so attaching happens in a later main-thread task.
        // attachOptionsListener rechecks isDisposed in case the screen was torn down in between.
        Diagnostics.mainThread().post(::attachOptionsListener)
    }

    /** The control the stage's focus is on. */
    override fun getFocusedView(): DisplayObject? = requireStage().getLayout().getFocusManager().focused

    private fun attachOptionsListener() {
        if (isDisposed) return

        // refreshState runs before the listener is added, so current options apply even if no
        // change event ever fires.
        refreshState()
        YoModel.options.onChange.add(optionsListener)
    }

    private fun detachOptionsListener() {
        YoModel.options.onChange.remove(optionsListener)
    }

    /**
     * Layout works top-down. t is the bottom of the stacked top views, contentTop is where the
     * folder starts, and maxHudHeight and rightMarginDy are the next free y in the two side
     * columns. maxHeight is the lowest bottom seen so far and becomes hud's height.
     */
    override fun onLayoutChanged() {
        super.onLayoutChanged()
        updateEnabledState()
        val isMirrored = AdEventListener.isMirrored
        val stage = viewContext().stage()
        val model = viewContext().model()
        val isHudVisible = hud.isShown()
        val stageBounds = stage.uiManager()
        val scale = stageBounds.scale()
        val landscapeManifest = landscape.info().manifest
        val stageWidth = getWidth()
        val stageHeight = getHeight()
        // A NaN or zero size logs and abandons the whole pass, leaving every view where the
        // previous pass put it.
        if (stageWidth.isNaN() || stageHeight.isNaN() || stageWidth == 0f || stageHeight == 0f) {
            severe("AppPhoneScreen.doLayout(), width=$stageWidth, height=$stageHeight")
            return
        }

        val topInset = viewContext().insets().top()

        // The glass panel is resized only while it is attached.
        this.glassPanel.let {
            if (it.parent != null) {
                it.setSize(getWidth(), getHeight())
            }
        }

        // The background strip fills the top inset only in landscape with a non-zero inset. For
        // example, an inset of 24 gives a strip 24 high, and stacking starts at t = 24.
        val isBgVisible = !stage.isPortrait() && topInset != 0f
        val bg = backgroundLayer()
        ChildUtils.setAttached(hud, bg, isBgVisible)
        var t = 0f
        if (isBgVisible) {
            bg.setX(0f)
            bg.setY(0f)
            backgroundLayer().setSize(getWidth(), topInset)
            t = topInset
        }

        val headerView = header()

        header().setTopInset(topInset)
        // The header shows in portrait outside view mode 2. In portrait t is still 0 here, so the
        // header covers the inset itself: its height is the inset plus 56 scaled, floored. For
        // example, an inset of 24 at scale 2 gives floor(24 + 112) = 136.
        val isH = stage.isPortrait() && viewMode() != 2
        headerView.setVisible(isH)
        if (isH) {
            headerView.setX(0f)
            headerView.setY(floor(t))
            headerView.setSize(stageWidth, floor(topInset + scale * 56.0).toFloat())
            t += headerView.getHeight()
        }

        val isForecast = viewMode() != 2
        val forecastView = forecastPanelController().forecastPanel()
        forecastView.setVisible(isForecast)
        if (isForecast) {
            forecastView.setEnabled(isRegularMode)
            forecastPanelController().layoutState().setPortrait(stage.isPortrait())
            // Width is set before validate so that getHeight, which feeds t, reflects the new
            // width.
            forecastView.setWidth(stageWidth)
            forecastView.validate()
            forecastView.setX(0f)
            forecastView.setY(floor(t))
            t += forecastView.getHeight()
        }

        // The time bar is stacked only in portrait outside view mode 2, the same rule as the
        // header.
        val isTimeBarOnStage = stage.isPortrait() && viewMode() != 2

        val timeBar = timeBarController().timeBar()
        timeBar.setVisible(isTimeBarOnStage)
        if (isTimeBarOnStage) {
            timeBar.setEnabled(isRegularMode)
            timeBar.setWidth(stageWidth)
            timeBar.validate()
            timeBar.setX(0f)
            timeBar.setY(floor(t))
            t += timeBar.getHeight()
        }

        // In view mode 2, content starts stageWidth above the bottom; for example, 1000 high and
        // 600 wide gives 400. Otherwise it starts below the stacked views. y keeps the integer
        // value from before any folder adjustment.
        var contentTop = if (viewMode() == 2) (stageHeight - stageWidth) else t
        val y = contentTop.toInt()
        var maxHudHeight = (this.hudPadding + contentTop).toInt()

        val folderController = inspectorFolderController()
        val inspectorFolder = folderController.folder()
        // The folder is attached on the first layout pass and stays attached afterwards.
        if (inspectorFolder.parent == null) {
            val index = hud.getChildren().indexOf(underlay())
            ChildUtils.setAttached(timeBarContainer(), inspectorFolder, true, index)
        }
        if (this.needsFolderReset) {
            inspectorFolder.reset()
        }
        inspectorFolder.setVisible(true)
        inspectorFolder.setEnabled(isRegularMode)
        // The folder takes input when hud is hidden or in portrait, never in view mode 2, and only
        // when enabled.
        val isFolderInteractive = ((!isHudVisible) || stage.isPortrait()) && (viewMode() != 2) && inspectorFolder.isEnabled()
        inspectorFolder.setInteractive(isFolderInteractive)

        val blur = inspectorFolder.background()
        blur.setActive(viewMode() != 2)
        blur.update()

        // The trip button expands only in portrait with hud shown and view mode 0.
        val expanded = stage.isPortrait() && isHudVisible && (viewMode() == 0)
        val tripButtonController = folderController.tripButton()
        tripButtonController.setExpanded(expanded)
        tripButtonController.validate()

        inspectorFolder.setWidth(stageWidth)
        inspectorFolder.setPadding(this.hudPaddingSmall.toInt())
        inspectorFolder.validate()
        inspectorFolder.setX(0f)
        inspectorFolder.setY(contentTop + this.hudPadding)
        val folderBottom = inspectorFolder.getY() + inspectorFolder.getHeight()
        // An expanded folder pushes both the left column and contentTop below itself, so later
        // views start under it.
        if (inspectorFolder.isExpanded()) {
            maxHudHeight = (this.hudPadding + folderBottom).toInt()
            contentTop = folderBottom
        }
        // With DebugFlags.isExtendedHud, the minimum height extends 150 scaled (portrait) or 120
        // scaled (landscape) past y. For example, y = 300 at scale 2 in portrait gives 600. hud
        // receives this value minus the top inset.
        val minHudHeight =
            if (DebugFlags.isExtendedHud) y + ((if (stage.isPortrait()) 150 else 120) * scale).toInt() else y

        hud.setMinHeight(minHudHeight - topInset)

        // indicatorBottom and maxHeight both start at the folder's bottom edge.
        var indicatorBottom = folderBottom.toInt()
        var maxHeight = indicatorBottom.toFloat()
        var rightMarginDy: Int
        // When isMirrored is set the left and right columns swap sides, so rightMarginDy starts where
        // the left column would and the left column takes the larger of the two bottoms.
        if (isMirrored) {
            // Example with maxHudHeight 120, folderBottom 200 and padding 10: mirrored gives
            // rightMarginDy 120 and maxHudHeight 210, while unmirrored gives rightMarginDy 210
            // with maxHudHeight left at 120.
            val maxY = max(maxHudHeight, (folderBottom + this.hudPadding).toInt())
            rightMarginDy = maxHudHeight
            maxHudHeight = maxY
        } else {
            rightMarginDy = (folderBottom + this.hudPadding).toInt()
        }

        // live indicator
        val timeIndicator = timeIndicatorController().timeIndicator()
        timeIndicator.setVisible(true)
        timeIndicator.setEnabled(isRegularMode)
        timeIndicator.validate()

        var indicatorX = this.hudPaddingSmall
        val indicatorY: Float
        // A collapsed folder puts the indicator at the top of the column it belongs to and may
        // lower maxHeight. An expanded folder puts it just below the stacked top views instead.
        if (!inspectorFolder.isExpanded()) {
            indicatorY = if (isMirrored) rightMarginDy.toFloat() else maxHudHeight.toFloat()
            indicatorBottom = (indicatorY + timeIndicator.getHeight()).toInt()
            if (indicatorBottom.toFloat() > maxHeight) {
                maxHeight = indicatorBottom.toFloat()
            }
        } else {
            indicatorY = t + this.hudPadding
        }
        // Exactly one branch applies. With hud shown and the folder expanded, the indicator is
        // parked off-screen and no column advances. Otherwise the indicator's column moves below
        // it.
        if (isHudVisible && inspectorFolder.isExpanded()) {
            // moved out of sight to the left
            indicatorX = -timeIndicator.getWidth() - 30 * scale
        } else if (isMirrored) {
            rightMarginDy = max(rightMarginDy, (indicatorBottom + this.hudPadding).toInt())
        } else {
            maxHudHeight = (indicatorBottom + this.hudPadding).toInt()
        }

        // Coordinates are truncated to whole pixels.
        timeIndicator.setX(indicatorX.toInt().toFloat())
        timeIndicator.setY(indicatorY.toInt().toFloat())
        timeIndicator.update()

        // flow panel
        val isFlowVisible = !((viewMode() != 2) && stage.isPortrait())
        if (isFlowVisible && flowPanelOrNull() == null) {
            val flowPanel = FlowPanel(viewContext())
            flowPanel.setFontSize(20 * scale)
            flowPanel.setInteractive(viewMode() == 0)
            if (flowPanel.isInteractive()) {
                flowPanel.onTap.add(leftListener)
            }
            timeBarContainer().addChild(flowPanel)
            setFlowPanel(flowPanel)
        }

        // Normally the flow panel sits on the indicator's row, to its right. In view mode 2 it
        // starts at the left edge, below indicatorBottom.
        var x2 = timeIndicator.getX() + timeIndicator.getWidth() + this.hudPaddingSmall
        var y2 = timeIndicator.getY()
        if (viewMode() == 2) {
            x2 = this.hudPaddingSmall
            y2 = this.hudPadding + indicatorBottom
        }

        val flowPanel = flowPanelOrNull()
        if (flowPanel != null) {
            flowPanel.setVisible(isFlowVisible)
            if (isFlowVisible) {
                flowPanel.setEnabled(isRegularMode)
                val controller = checkNotNull(flowPanelOrNull())
                // In view mode 2 the height is 38 scaled; otherwise it matches the indicator. The
                // compact style is used only in portrait outside mode 2, and the label is
                // invalidated only when its style actually changes.
                flowPanel.setHeight(if (viewMode() == 2) 38 * scale else timeIndicator.getHeight())
                val label = controller.label()
                val textStyles = checkNotNull(stageBounds.textStyles())
                var style = textStyles.compactStyle()
                if (!stage.isPortrait() || viewMode() == 2) {
                    style = textStyles.regularStyle()
                }
                if (label.getStyle() != style) {
                    label.setStyle(style)
                    controller.invalidateLabel()
                }
                flowPanel.validate()
                flowPanel.setX(floor(x2))
                flowPanel.setY(y2)
                controller.setAnchorY(y2)
                // flowBottom extends whichever column the flow panel occupies.
                val flowBottom = y2 + (flowPanel.getHeight() + this.hudPadding)

                if (isMirrored) {
                    rightMarginDy = max(rightMarginDy, flowBottom.toInt())
                } else {
                    maxHudHeight = max(maxHudHeight, flowBottom.toInt())
                }

                if (flowBottom > maxHeight) {
                    maxHeight = flowBottom
                }

                flowPanel.update()
            }
        }

        // Two-line mode is allowed only while hud is hidden and the text fits.
        inspectorController().setTwoLines(!isHudVisible && inspectorController().fitsTwoLines())
        val inspector = inspectorController()
        val wasVisible = inspector.isVisible()
        // The inspector is attached on every pass but placed only if it was already visible. When
        // placed, it sits at the right edge and advances rightMarginDy below itself.
        ChildUtils.setAttached(timeBarContainer(), inspector, true)
        if (wasVisible) {
            inspector.update()
            inspector.setX(getWidth() - inspector.getWidth() - this.hudPaddingSmall)
            inspector.setY(rightMarginDy.toFloat())
            rightMarginDy = (inspector.getY() + inspector.getHeight() + this.hudPadding).toInt()
        }

        val buttons = landscapeActionsController().buttons()
        if (buttons.parent == null) {
            timeBarContainer().addChild(buttons)
        }
        val centerX = stageWidth / 2f
        // The actions buttons are centred horizontally at contentTop, which is below the folder
        // when the folder is expanded.
        landscapeActionsController().setPosition(centerX.toInt(), contentTop)

        // The nav bar is created only in view mode 2 while content is not yet ready. It is placed
        // below everything counted so far and extends maxHeight.
        val navBarEnabled = (viewMode() == 2) && !model.content().state.isReady()

        if (navBarEnabled && navBarOrNull() == null) {
            val newNavBar = NavBar()
            timeBarContainer().addChild(newNavBar)
            setNavBar(newNavBar)
        }
        val navBar = navBarOrNull()
        if (navBar != null) {
            navBar.setVisible(navBarEnabled)
            if (navBarEnabled) {
                val dx2 = this.hudPaddingSmall
                val navY = floor(maxHeight.toDouble() + this.hudPadding).toFloat()
                navBar.validate()
                navBar.setX(floor(dx2))
                navBar.setY(navY)
                maxHeight = navY + navBar.getHeight()
                navBar.update()
            }
        }

        val dx2 = this.hudPaddingSmall
        val liveController = liveButtonController()
        val liveIndicator = liveController.liveIndicator()
        val liveButton = liveController.liveButton()
        if (liveIndicator.parent == null) {
            timeBarContainer().addChild(liveIndicator)
        }

        liveIndicator.validate()
        // The live button's shown x hugs the right edge when mirrored and the left otherwise. Its
        // hidden x sits 3 scaled px beyond that edge. For example, width 400, button 50 and scale
        // 2 give a hidden x of 406 mirrored and -56 unmirrored.
        liveController.setShownX(if (isMirrored) (getWidth() - liveButton.getWidth() - this.hudPaddingSmall).toInt() else dx2.toInt())
        liveController.setHiddenX((if (isMirrored) getWidth() + 3 * scale else -liveButton.getWidth() - 3 * scale).toInt())
        liveController.updatePosition()
        // The live indicator sits at the left column's current bottom, and leftBottom is the point
        // one padding below it.
        liveIndicator.setY(maxHudHeight.toFloat())
        val leftBottom = (maxHudHeight + (liveIndicator.getHeight() + this.hudPadding)).toInt().toFloat()
        if (leftBottom > maxHeight) {
            maxHeight = leftBottom
        }

        val leftView = leftContainer()
        liveController.updateVisibility()
        var leftContentBottom = leftBottom
        // The left container is placed under the live indicator only when it has children.
        // leftContentBottom later sets the hud offset in landscape.
        if (!leftContainer().getChildren().isEmpty()) {
            leftView.validate()
            leftView.setX(if (isMirrored) getWidth() - leftView.getWidth() - this.hudPaddingSmall else dx2)
            leftView.setY(leftBottom)
            leftContentBottom = leftView.getHeight() + this.hudPadding + leftBottom
        }

        actionsContainer().setEnabled(isRegularMode)
        // A TV device that is not in kiosk mode gets the corner layer; it is attached once.
        if (DebugFlags.isTv && !DebugFlags.isKiosk) {
            val cornerLayer = cornerLayer()
            if (cornerLayer.parent == null) {
                actionsContainer().addChild(cornerLayer)
            }
        }

        val isPortrait = stage.isPortrait()
        val enableLandscapeButton = !isPortrait
        val landscapeHolderSBOrNull = landscapeButtonOrNull()
        // In portrait, an existing holder is detached by setAttached with false, at the index of
        // the landscape button.
        if (!isPortrait && landscapeHolderSBOrNull == null) {
            // the new button is attached on the next layout pass
            setLandscapeButtonOrNull(LandscapeAlarm(viewContext()))
        }

        if (landscapeHolderSBOrNull != null) {
            val index = actionsContainer().getChildren().indexOf(landscapeButton())
            ChildUtils.setAttached(actionsContainer(), landscapeHolderSBOrNull, enableLandscapeButton, index)
        }

        val landscapeButtonView = landscapeButton()
        if (landscapeButtonView.parent == null) {
            actionsContainer().addChild(landscapeButtonView)
        }

        val actionsButton = landscapeActionsButton()
        if (actionsButton.parent == null) {
            actionsContainer().addChild(actionsButton)
        }

        val reportWeatherButtonView = reportWeatherButton()
        // The report-weather and radar buttons are attached only when visible. Once attached they
        // are never removed here.
        if (reportWeatherButtonView.isVisible() && reportWeatherButtonView.parent == null) {
            actionsContainer().addChild(reportWeatherButtonView)
        }

        val radarButtonView = radarButton()
        if (radarButtonView.isVisible() && radarButtonView.parent == null) {
            actionsContainer().addChild(radarButtonView)
        }

        // The more button is created lazily on the first landscape pass and hidden again in
        // portrait.
        val isMoreHidden = stage.isPortrait()
        val enableMoreButton = !isMoreHidden
        var moreButtonView = moreButton()
        if (!isMoreHidden && moreButtonView == null) {
            setMoreButton(createMoreButton(2))
            moreButtonView = checkNotNull(moreButton())
        }

        if (moreButtonView != null) {
            moreButtonView.setVisible(enableMoreButton)
        }

        val actionsView = actionsContainer()
        // The actions container shows only with children, in view mode 0, and when displayMode is
        // not 2. It pushes the right column down only while hud is shown.
        val showActionsContainer =
            !actionsContainer().getChildren().isEmpty() && viewMode() == 0 && viewContext().displayMode() != 2
        actionsView.setVisible(showActionsContainer)

        if (showActionsContainer) {
            actionsView.validate()
            actionsView.setX(if (isMirrored) this.hudPaddingSmall else getWidth() - actionsView.getWidth() - this.hudPaddingSmall)
            val actionsTop = rightMarginDy.toFloat()
            actionsView.setY(actionsTop)
            if (hud.isShown()) {
                rightMarginDy = (actionsTop + actionsView.getHeight() + this.hudPadding).toInt()
                if (rightMarginDy.toFloat() > maxHeight) {
                    maxHeight = rightMarginDy.toFloat()
                }
            }
        }

        // A visible notice spans the full width at the right column's current y and pushes that
        // column down.
        val notice = noticeController().noticeView()
        if (notice != null && notice.isVisible()) {
            notice.setX(0f)
            notice.setY(rightMarginDy.toFloat())
            notice.setWidth(getWidth())
            rightMarginDy += (notice.getHeight() + this.hudPadding).toInt()
            if (rightMarginDy.toFloat() > maxHeight) {
                maxHeight = rightMarginDy.toFloat()
            }
        }

        val viewButtons = chanceController().chanceView()
        // The chance view is attached lazily and stacked at the right column's current y, on the
        // left when mirrored.
        if (viewButtons.isVisible()) {
            viewButtons.setEnabled(isRegularMode)
            if (viewButtons.parent == null) {
                timeBarContainer().addChild(viewButtons)
            }
            viewButtons.validate()
            viewButtons.setX(if (isMirrored) dx2.toInt().toFloat() else (getWidth() - viewButtons.getWidth() - this.hudPaddingSmall).toInt().toFloat())
            val viewButtonsTop = rightMarginDy.toFloat()
            viewButtons.setY(viewButtonsTop)

            rightMarginDy = (viewButtonsTop + viewButtons.getHeight() + this.hudPadding).toInt()
            if (rightMarginDy.toFloat() > maxHeight) {
                maxHeight = rightMarginDy.toFloat()
            }
        }

        val landscapeAlarm = fullScreenAlertController().alertView()
        // The alert is laid out only while active. Its closed x lies just outside the edge
        // opposite its open side, and it extends maxHeight but not rightMarginDy.
        if (fullScreenAlertController().isActive()) {
            if (landscapeAlarm.parent == null) {
                timeBarContainer().addChild(landscapeAlarm)
            }
            landscapeAlarm.validate()
            fullScreenAlertController().setOpenX((if (!isMirrored) getWidth() - landscapeAlarm.getWidth() - this.hudPaddingSmall else dx2).toInt())
            fullScreenAlertController().setClosedX((if (isMirrored) -landscapeAlarm.getWidth() else getWidth()).toInt())
            val yyy = rightMarginDy.toFloat()
            landscapeAlarm.setY(yyy)
            val alertBottom = (yyy + landscapeAlarm.getHeight() + this.hudPadding).toInt().toFloat()
            if (alertBottom > maxHeight) {
                maxHeight = alertBottom
            }
        }

        // The hud offset uses the left column's bottom in landscape and the overall lowest bottom
        // in portrait.
        if (!stage.isPortrait()) {
            setHudOffset(leftContentBottom)
        }
        if (stage.isPortrait()) {
            setHudOffset(maxHeight)
        }

        val glassY = glassOffset()
        val glassView = glassController().glassView()
        if (glassView.parent == null) {
            timeBarContainer().addChild(glassView)
        }
        glassView.setVisible(isRegularMode)
        glassController().setTop(glassY)
        // glassBottom is the upper limit for placing tips further down.
        var glassBottom = glassY + glassController().glassView().getHeight()

        val isNanoMonitorVisible = DebugOptions.isNanoMonitorVisible
        val nanoMonitor = nanoMonitor()
        if (isNanoMonitorVisible && (nanoMonitor.parent == null)) {
            addChild(nanoMonitor)
        }
        nanoMonitor.setVisible(isNanoMonitorVisible)
        if (isNanoMonitorVisible) {
            nanoMonitor.validate()
            // A visible nano monitor moves glassBottom to at least half the stage height, and
            // below the left column.
            glassBottom = max(leftBottom + this.hudPadding, stageHeight / 2.0f)
            nanoMonitor.setY(glassBottom)
        }

        hud.setSize(getWidth(), maxHeight)
        val overlay = stageOverlay().overlayManager().currentOverlay()
        val hideLandscapeCopyright = landscapeManifest.toOverlayCopyrightBar &&
            ((overlay == null) || (overlay is BasicOverlay))
        val enableCopyright =
            stage.isPortrait() && UiOptions.toShowCopyrightBar && !GeneralOptions.isCopyrightHidden() &&
                !DebugFlags.isKiosk && !DebugFlags.isDemo && viewMode() == 0

        copyrightBar().setVisible(enableCopyright)
        copyrightBar().setOverlayMode(hideLandscapeCopyright)

        val bottomInset = viewContext().insets().bottom()
        val isContainerVisible =
            (bottomInset != 0) && (viewMode() == 0) && !YoModel.licenseManager.isFree()

        var contentHeight: Float
        ChildUtils.setAttached(this, overlayLayer(), isContainerVisible)
        if (isContainerVisible) {
            val scaleAlpha = if (hideLandscapeCopyright) copyrightBar().getOverlayAlpha() else 1f
            val overlayLayer = overlayLayer()
            overlayLayer.setX(0f)
            contentHeight = bottomInset.toFloat()
            overlayLayer.setY(stageHeight - contentHeight)
            overlayLayer.setSize(getWidth(), contentHeight)
            overlayLayer.setAlpha(scaleAlpha)
            overlayLayer.setColor(0)
        } else {
            contentHeight = 0f
        }

        val scaler = copyrightBar()
        if (scaler.isVisible()) {
            val barHeight = 20 * scale
            scaler.setHeight(if (hideLandscapeCopyright) 60 * scale else barHeight)
            if (scaler.parent == null) {
                addChild(scaler)
            }
            scaler.setEnabled(isRegularMode)
            scaler.setWidth(stageWidth)
            scaler.validate()
            scaler.setX(0f)
            scaler.setY(floor(stageHeight - scaler.getHeight() - contentHeight))
            contentHeight += barHeight
        }

        val controllerBottom = contentHeight + hudOffsetBottom()

        if (tipsController().isTipsEnabled()) {
            val tipsScroller = tipsController().tipsView()
            if (tipsScroller.isVisible()) {
                if (tipsScroller.parent == null) {
                    addChild(tipsScroller)
                }
                if (tipsScroller.isVisible()) {
                    tipsScroller.validate()
                    val tipsX = (centerX - tipsScroller.getWidth() / 2f).toInt().toFloat()
                    // Tips sit a quarter of the way into the free space below glassBottom, with at
                    // least one padding gap. For example, stage 1000, controllerBottom 100,
                    // glassBottom 300 and height 200 give (1000 - 100 - 300 - 200) / 4 + 300 =
                    // 400.
                    var tipsY = (stageHeight - controllerBottom - glassBottom - tipsScroller.getHeight()) * 1 / 4.0f + glassBottom
                    tipsY = if (tipsY <= glassBottom + this.hudPadding) glassBottom + this.hudPadding else tipsY
                    tipsScroller.setX(tipsX)
                    tipsScroller.setY(tipsY.toInt().toFloat())
                }
            } else {
                // Hidden tips are detached rather than just hidden.
                tipsScroller.parent?.removeChild(tipsScroller)
            }
        }

        val bottom = stageHeight - controllerBottom
        // The bottom strip is hidden when connectivity is limited in landscape, when its option is
        // off, or outside regular mode. start() runs only on the pass that first attaches it.
        val considerHideAds = ConnectivityChecker.isLimited() && !stage.isPortrait()
        val isLandscapeHolderVisible =
            !(considerHideAds || !GeneralOptions.bottomStrip().isEnabled() || !isRegularMode)
        val bottomStrip = bottomStripView()
        if (isLandscapeHolderVisible && (bottomStrip.parent == null)) {
            addChild(bottomStrip)
            bottomStripView().start()
        }
        bottomStrip.setVisible(isLandscapeHolderVisible)
        if (isLandscapeHolderVisible) {
            bottomStrip.validate()
            bottomStrip.setY(bottom - bottomStrip.getHeight())
        }

        val bottomView = bottomContainer()
        // The bottom container sits one padding above the reserved bottom, inset by the small
        // padding on each side.
        if (!bottomContainer().getChildren().isEmpty()) {
            bottomView.validate()
            bottomView.setY(bottom - (bottomView.getHeight() + this.hudPadding))
            bottomView.setX(this.hudPaddingSmall)
            bottomView.setWidth(stageWidth - this.hudPaddingSmall * 2)
        }

        // Nano panels get a top margin of 260 scaled in portrait and none in landscape.
        val yy = if (stage.isPortrait()) 260 * scale else 0f

        nanoController().setTopMargin(yy)
        nanoController().setPanelWidth((273 * scale).toInt())

        val gl = landscapeController().holder()
        val widthGL = getWidth() - 0
        var heightGL = stageHeight.toInt() - 2f * 0

        if (viewMode() == 0) {
            heightGL -= controllerBottom
        }

        gl.setVisibleHeight((stageHeight - controllerBottom).toInt())
        gl.setBounds(
            0f, 0f, widthGL,
            if (!hideLandscapeCopyright) heightGL else stageHeight
        )
        gl.applyBounds()
        // The clip follows the holder's size as applied by applyBounds.
        gl.setClipRect(TextureBounds(0f, 0f, gl.getWidth(), gl.getHeight()))

        threadController.loop().invalidate()

        // The surface viewport always uses heightGL, even when the holder's bounds use the full
        // stage height.
        this.landscapeSurface?.setViewport(0f, 0f, widthGL, heightGL)

        // additional background
        val hm = backgroundHolder()
        // The background holder follows the same visibility rule as the bottom strip. It is 82
        // scaled tall and aligned to the holder's bottom; at scale 2 it is 164 px high, placed 164
        // above that bottom.
        ChildUtils.setAttached(this, hm, isLandscapeHolderVisible)
        if (isLandscapeHolderVisible) {
            val hh = scale * 82.0f
            ColorTransforms.setColor(hm.requestColorTransform(), 0, 1.0f)
            hm.applyColorTransform()
            hm.resize(stageWidth.toInt(), hh.toInt())
            hm.setX(0f)
            hm.setY(gl.getY() + gl.getHeight() - hh)
        }
    }
}
