/*
 * Coordinates one app window's lifecycle across the main thread and a GL thread, carrying platform
 * start, stop, pause, resume and background events into the rendered scene, the location and
 * landscape choice, sound and sensors. Startup runs in two halves: onPreloadFinish builds
 * controllers and subscribes to model changes on the main thread, then afterPreload on the GL
 * thread applies the preloaded content and posts back to the main thread to start content. Pause
 * requests from stopping content and from native windows are summed in pauseCount, which is
 * replayed onto the scene's pause counter once preloading ends. Location and landscape changes
 * funnel through updateLocationAndLandscape on the main thread into applyLocationAndLandscape on
 * the GL thread, which keeps at most one select-location task and one open-landscape task running.
 * Subclasses supply the UI-specific parts through the abstract hooks and listen to the public
 * signals.
 */
package app.window

import app.controllers.OverlayController
import app.controllers.StateController
import app.controllers.UiController
import app.controllers.WindowController
import app.debug.DebugController
import app.display.GlView
import app.game.PrimaryGame
import app.game.SecondaryGame
import app.geolocation.IdConverter
import app.geolocation.LocationCache
import app.geolocation.LocationDelta
import app.geolocation.LocationManagerDelta
import app.gesture.scroll.OpenLandscapeTask
import app.platform.Action
import app.platform.Flags
import app.platform.Platform
import app.report.CrashReporter
import app.sensor.AccelerometerController
import sound.SoundManager
import app.time.TimeUtil
import app.ui.ScreenView
import app.util.ThreadAssert
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.event.EventListener
import rs.core.log
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.thread.GlThreadController
import rs.lib.mp.pixi.TextureAtlas
import yo.core.options.GeneralOptions
import yo.core.options.TimeOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.moment.MomentController
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.lib.mp.window.edit.EditLandscapeController
import kotlin.math.abs

abstract class AppWindow(val clientItem: String) {
    enum class Mode {
        REGULAR, EDIT_LANDSCAPE
    }

    companion object {
        @JvmField
        var isLaunched = false

        /**
         * When true, the lifecycle and native-window methods below write their trace lines to the
         * log.
         */
        @JvmField
        var DEBUG = true
    }

    /**
     * Signals other code subscribes to; of those emitted in this class, surfaceReadySignal fires
     * on the main thread after a screen change, zoomSignal on the GL thread after a surface
     * change, and accelerometerSignal whenever isCloudy actually changes.
     */
    @JvmField val locationChangeSignal = EventDispatcher()
    @JvmField val landscapeChangeSignal = EventDispatcher()
    @JvmField val weatherChangeSignal = EventDispatcher()
    @JvmField val surfaceReadySignal = EventDispatcher()
    @JvmField val startSignal = EventDispatcher()
    @JvmField val stopSignal = EventDispatcher()
    @JvmField val resumeSignal = EventDispatcher()
    @JvmField val pauseSignal = EventDispatcher()
    val contentModeSignal = EventDispatcher()
    @JvmField val randomSwitchSignal = EventDispatcher()
    @JvmField val nativeWindowOpenSignal = EventDispatcher()
    @JvmField val nativeWindowClosedSignal = EventDispatcher()
    @JvmField val resetSignal = EventDispatcher()
    @JvmField val zoomSignal = EventDispatcher()
    @JvmField val optionsSignal = EventDispatcher()
    @JvmField val accelerometerSignal = EventDispatcher()

    /**
     * True between startContent and stopContent; the check calls in those two methods keep them
     * strictly alternating.
     */
    private var isContentStarted = false
    /**
     * Set while the app is in the background, so afterPreload does not go live until
     * onExitBackground runs.
     */
    private var isInBackground = false
    var isDisposed = false
        private set
    /**
     * Set from outside before preloading; onPreloadFinish and afterPreload both require it, and
     * afterPreload disposes it and clears it, so it is non-null only while preloading is under
     * way.
     */
    var preloadTask: PreloadTask? = null
    /**
     * Set by onGlReady; until then no work is posted to the GL thread for surface changes, closed
     * native windows or location and landscape updates.
     */
    var isReady = false
        private set
    lateinit var glThreadController: GlThreadController
    var openLandscapeTask: OpenLandscapeTask? = null
    protected var selectLocationTask: SelectLocationTask? = null
    lateinit var textureAtlas: TextureAtlas
    lateinit var nativeUi: NativeUi
    lateinit var editLandscapeController: EditLandscapeController
    private var debugController: DebugController? = null
    lateinit var accelerometerController: AccelerometerController
    var popupAdController: NativePopupAdController? = null
    lateinit var gameController: DisplayContainer

    // Content stays paused until it is started
    private var pauseCount = 1
    /**
     * Count of native windows currently open over the GL view; beforeNativeWindowOpen raises it
     * and afterNativeWindowClosed lowers it, clamping at 0.
     */
    var nativeWindowCounter: Int = 0
        private set
    var surfaceWidth: Int = 0
        private set
    var surfaceHeight: Int = 0
        private set
    /**
     * Set when the app comes back after a long background spell, or left for goLiveIfNeeded to
     * consume; a time in momentRequest clears it so the requested moment is kept.
     */
    private var isGoLivePending = false
    var isCloudy: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            accelerometerSignal.emit()
        }
    lateinit var launchSource: String

    @JvmField
    var momentRequest: MomentRequest? = null
    lateinit var glView: GlView
    lateinit var soundManager: SoundManager

    var isPreview = false
    /**
     * Set in onPreloadFinish once the preload succeeded; it means the lateinit controllers created
     * there exist, which dispose and the sound calls rely on.
     */
    var isInitialized = false
        private set
    /**
     * Set on the GL thread in afterPreload; selectLandscape, openLandscape and
     * atomicSelectLocation fail their check until then.
     */
    var isPreloaded = false
        private set
    var isFullscreen = false
    var launchMode = 1

    var mode: Mode = Mode.REGULAR
        set(value) {
            glThreadController.checkThread()
            if (field == value) return
            field = value
            contentModeSignal.emit()
        }

    /**
     * Both start true: the window is treated as stopped and paused until the platform calls
     * onStart and onResume, each of which logs an error if it is called twice in a row.
     */
    var isStopped = true
        private set
    var isPaused = true
        private set

    /**
     * Each controller is built on first access; the overlay and feature controllers come from
     * subclass hooks, so nothing is created for a window that never uses them.
     */
    val windowController: WindowController by lazy { WindowController(this) }
    val uiController: UiController by lazy { UiController(this) }
    val stateController: StateController by lazy { StateController(this) }
    val overlayController: OverlayController by lazy { createOverlayControllerHook() }
    val featureController: FeatureController by lazy { createFeatureControllerHook() }

    /**
     * Location updates start only if the window is not paused; when the location manager is not
     * ready yet, the check waits for onReady and looks at isPaused at that later moment.
     */
    init {
        val locationManager = YoModel.locationManager
        if (locationManager.isLocationAware()) {
            if (!this.isPaused) {
                this.resumeLocationUpdates()
            }
        } else {
            locationManager.onReady.add {
                if (!this.isPaused) {
                    this.resumeLocationUpdates()
                }
            }
        }
    }

    private val optionsListener = object : EventListener<Any> {
        override fun onEvent(value: Any) {
            updateAccelerometerAllowed()
        }
    }

    /**
     * Reacts only to a change of the whole location or its id, and only when no select-location
     * task is running, since that task reports its own result through onSelectLocationFinish; the
     * update is posted to the main thread because updateLocationAndLandscape checks for it.
     */
    private val locationControllerListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            if (isDisposed) return
            val delta = value.delta as LocationDelta
            if ((delta.allChanged || delta.idChanged) && selectLocationTask == null) {
                Platform.getMainThreadController().post {
                    if (!isDisposed) {
                        updateLocationAndLandscape(false)
                    }
                }
            }
        }
    }

    private val weatherListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            updateCloudiness()
        }
    }

    private val screenListener = object : ScreenView.ChangeListener {
        override fun onChange(value: Boolean) {
            onScreenChange()
        }
    }

    private val onRandomLandscapeSwitch: () -> Unit = {
        log("onRandomLandscapeChange(), currentId=" + YoModel.landscapeManager.randomController.currentId)
        updateLocationAndLandscape(false)
    }

    /**
     * Clears selectLocationTask only if it still points at this task, so a cancelled older task
     * finishing late cannot drop a newer one. On success the chosen id is written into the
     * location manager on the main thread, which leads back to updateLocationAndLandscape through
     * onLocationManagerChange; "#home" is passed as a second flag when the id is the home id.
     */
    private val onSelectLocationFinish = object : Task2.Callback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as SelectLocationTask
            if (task === selectLocationTask) {
                selectLocationTask = null
            }
            if (!task.isCancelled && task.error == null) {
                glThreadController.looper.wakeUp()
                val id = IdConverter.convert(task.locationId)
                Platform.getMainThreadController().post {
                    val locationManager = YoModel.locationManager
                    locationManager.selectLocation(id, "#home" == id)
                    locationManager.apply()
                }
            }
        }
    }

    private val accelerometerListener = object : EventListener<Any> {
        override fun onEvent(value: Any) {
        }
    }

    /**
     * Reads through glView, so it must not be used before glView is assigned.
     */
    val model: WindowModel
        get() = glView.model

    val momentController: MomentController
        get() = model.momentController

    fun hasNativeWindows(): Boolean {
        return this.nativeWindowCounter > 0
    }

    fun onGlReady() {
        isReady = true
    }

    fun getBannerController(): BannerController {
        return getBannerControllerHook()
    }

    /**
     * Builds the controller through the subclass hook on first call and returns the same cached
     * instance afterwards.
     */
    fun requestPopupAdController(): NativePopupAdController {
        var controller = popupAdController
        if (controller == null) {
            controller = getPopupAdControllerHook()
            popupAdController = controller
        }
        return controller
    }

    /**
     * Created on first call and cached, like the popup ad controller.
     */
    fun getDebugController(): DebugController {
        var controller = debugController
        if (controller == null) {
            controller = DebugController(this)
            debugController = controller
        }
        return controller
    }

    fun performDefaultAction() {
        performDefaultActionHook()
    }

    /**
     * Content starts here only when preloading has already finished; otherwise afterPreload starts
     * it later if the window is not stopped by then.
     */
    fun onStart() {
        if (DEBUG) {
            log("App.onStart()")
        }
        if (!this.isStopped) {
            severe("App.onStart(), already started")
        }
        this.isStopped = false
        startSignal.emit()
        preloadTask?.onWindowStart()
        if (this.isPreloaded && !this.isDisposed && !this.isContentStarted) {
            startContent()
        }
    }

    /**
     * Mirrors onStart: content is stopped here only after preloading, and an earlier stop is
     * caught by onPreloadFinish.
     */
    fun onStop() {
        if (DEBUG) {
            log("App.onStop()")
        }
        if (this.isStopped) {
            severe("App.onStop(), already stopped")
        }
        this.isStopped = true
        stopSignal.emit()
        preloadTask?.onWindowStop()
        if (this.isPreloaded && !this.isDisposed && this.isContentStarted) {
            stopContent()
        }
    }

    /**
     * A repeated call logs an error but still runs the rest. After preloading, the GL thread may
     * go live and the main thread refreshes location and landscape, which also re-subscribes to
     * random landscape switches.
     */
    fun onResume() {
        if (DEBUG) {
            log("App.resume()")
        }
        if (!this.isPaused) {
            severe("App.resume(), already resumed")
        }
        this.isPaused = false
        if (YoModel.locationManager.isLocationAware()) {
            resumeLocationUpdates()
        }
        resumeSignal.emit()
        if (this.isInitialized) {
            applySoundVolume()
        }
        if (this.isPreloaded) {
            glThreadController.post {
                goLiveIfNeeded()
            }
            updateLocationAndLandscape(false)
        }
        onResumeAppHook()
    }

    /**
     * Unlike onResume, a repeated call returns right away. The random-landscape subscription is
     * dropped so a switch cannot change the landscape while the window is paused.
     */
    fun onPause() {
        if (DEBUG) log("App.pause()")
        if (this.isPaused) {
            severe("App.pause(), already paused")
            return
        }
        this.isPaused = true
        val yoModel = YoModel
        if (yoModel.locationManager.isLocationAware()) {
            pauseLocationUpdates()
        }
        if (this.isInitialized) {
            this.applySoundVolume()
        }
        val randomController = yoModel.landscapeManager.randomController
        if (randomController.onSwitch.has(onRandomLandscapeSwitch)) {
            randomController.onSwitch.remove(onRandomLandscapeSwitch)
        }
        pauseSignal.emit()
        onPauseHook()
    }

    /**
     * Stores the time the app left the foreground; onExitBackground measures the absence against
     * it.
     */
    fun onEnterBackground() {
        isInBackground = true
        TimeOptions.backgroundTimestamp = TimeUtil.now()
    }

    /**
     * For example, with an elapsed time of 90000 only the go-live flag is set; with 150000 the
     * window also resets to the home location. The timestamp is then set to 0, so a second call
     * without a new onEnterBackground does nothing.
     */
    fun onExitBackground() {
        isInBackground = false
        val now = TimeUtil.now()
        if (!TimeUtil.isUnset(TimeOptions.backgroundTimestamp)) {
            if (now - TimeOptions.backgroundTimestamp > 120000L) {
                resetToHome()
            }
            if (now - TimeOptions.backgroundTimestamp > 60000L) {
                isGoLivePending = true
            }
            TimeOptions.backgroundTimestamp = 0L
        }
        if (isPreloaded) {
            glThreadController.post {
                goLiveIfNeeded()
            }
        }
    }

    /**
     * The size is stored even before the GL view is ready, but the scene only gets the new height,
     * and zoomSignal only fires, once isReady is true.
     */
    fun onSurfaceChanged(width: Int, height: Int) {
        Platform.getMainThreadController().checkThread()
        surfaceWidth = width
        surfaceHeight = height
        if (!this.isReady) return
        glThreadController.post {
            if (this::glView.isInitialized) {
                glView.screenController.screen.setSurfaceHeight(height)
            }
            zoomSignal.emit()
        }
    }

    /**
     * A counter that drops below 0 is reported and clamped to 0 instead of being left negative.
     * When updatePause is true, one pause request is released on the GL thread, matching the one
     * taken in beforeNativeWindowOpen.
     */
    fun afterNativeWindowClosed(updatePause: Boolean = true) {
        if (DEBUG) {
            log("YoWindow.afterNativeWindowClosed(), nativeWindowCounter=${this.nativeWindowCounter}")
        }
        Platform.getMainThreadController().checkThread()
        val counter = this.nativeWindowCounter - 1
        this.nativeWindowCounter = counter
        if (counter < 0) {
            CrashReporter.putInt("nativeWindowCounter", counter)
            CrashReporter.reportError(IllegalStateException("nativeWindowCounter < 0"))
            this.nativeWindowCounter = 0
        }
        nativeWindowClosedSignal.emit()
        if (!this.isReady) return
        glThreadController.post {
            if (updatePause) requestPause(-1)
        }
    }

    /**
     * The pause is requested on the GL thread; before preloading it only raises pauseCount, which
     * afterPreload replays onto the scene.
     */
    fun beforeNativeWindowOpen(updatePause: Boolean = true) {
        if (DEBUG) log("YoWindow.beforeNativeWindowOpen(), myNativeWindowCounter=${this.nativeWindowCounter}")
        Platform.getMainThreadController().checkThread()
        this.nativeWindowCounter += 1
        nativeWindowOpenSignal.emit()
        glThreadController.post {
            if (DEBUG) log("YoWindow.beforeNativeWindowOpen(), before requestPause()")
            if (this.isDisposed) return@post
            if (updatePause) requestPause(1)
        }
    }

    /**
     * Only valid while no native window is counted; it throws otherwise. It then sets the counter
     * and takes one pause request for each restored window, all in a single requestPause call.
     */
    fun restoreNativeWindowCounter(count: Int) {
        val counter = nativeWindowCounter
        if (counter != 0) {
            CrashReporter.logInt("myNativeWindowCounter", counter)
            throw IllegalStateException("myNativeWindowCounter is not 0")
        }
        nativeWindowCounter = count
        nativeWindowOpenSignal.emit()
        glThreadController.post {
            log("requesting pause, count=$count")
            requestPause(count)
        }
    }

    /**
     * A cancelled or failed preload leaves isInitialized false, so dispose and the later steps
     * skip everything built here. The order matters: the controllers exist before the listeners
     * that use them are added, and afterPreload is posted to the GL thread only after that.
     */
    fun onPreloadFinish() {
        log("YoWindow.afterPreload()")

        val task: Task2 = checkNotNull(preloadTask)

        if (DEBUG) {
            log("YoWindow.onPreloadFinish()")
        }

        if (task.isCancelled) {
            if (DEBUG) {
                log("YoWindow.onPreloadFinish(), cancelled")
            }
            return
        }
        if (this.isDisposed) return

        val error = task.error

        if (error != null) {
            severe("Preload task finished with an error, error=$error")
            CrashReporter.putString("error", error.toString())
            CrashReporter.reportError(IllegalStateException("Preload task finished with an error"))
            return
        }

        isInitialized = true

        editLandscapeController = EditLandscapeController(this)

        accelerometerController = AccelerometerController()
        accelerometerController.onChange.addListener(accelerometerListener)
        // The accelerometer runs only if the window was already started when the preload finished.
        accelerometerController.setEnabled(!isStopped)

        gameController = DisplayContainer(glView)
        val yoModel = YoModel
        yoModel.locationManager.onChange.add(::onLocationManagerChange)
        yoModel.landscapeManager.onChange.add(::onLandscapeManagerChange)
        yoModel.options.onChange.addListener(optionsListener)
        updateAccelerometerAllowed()

        // Catches a stop that arrived while content was started but before this point.
        if (this.isStopped && isContentStarted) {
            this.stopContent()
        }
        this.applySoundVolume()
        onContentChangeHook()
        glThreadController.post {
            if (!isDisposed) afterPreload()
        }
        onPreloadFinishHook()

        if (Flags.debug && Flags.testMode) {
            getDebugController().start()
        }
    }

    /**
     * Runs on the GL thread. It replays the pauses collected so far so the scene starts as paused
     * as the window: with the initial pauseCount of 1 and one native window opened during preload,
     * pauseCount is 2 and the scene is paused twice; startContent and closing that window later
     * release both.
     */
    private fun afterPreload() {
        val task = checkNotNull(preloadTask)
        if (task.isCancelled) {
            log("YoWindow.afterPreload(), isPreloadCancelled")
            return
        }
        isPreloaded = true
        glView.applyPreload(task)
        val pauseCounter = glView.scene.pauseCounter
        val count = pauseCount
        for (i in 0 until count) {
            pauseCounter.pause()
        }
        finishPreloadHook()
        // A requested time or local time of 0 is treated as not set; any set value clears
        // isGoLivePending so the moment is not replaced by the current time below.
        val request = this.momentRequest
        if (request != null) {
            val moment = model.momentModel.moment
            val time = request.time
            val localTime = request.localTime
            if (time != 0L) {
                moment.setTime(time)
                isGoLivePending = false
            }
            if (localTime != 0L) {
                moment.setLocalTime(localTime)
                isGoLivePending = false
            }
            moment.apply()
        }
        afterStartup()
        task.dispose()
        preloadTask = null
        // These listeners are added only now, since the model they watch is ready only after
        // applyPreload; dispose removes them under the same isPreloaded check.
        model.location.onChange.addListener(locationControllerListener)
        model.momentModel.onChange.addListener(weatherListener)
        updateCloudiness()
        weatherChangeSignal.emit()
        glThreadController.looper.wakeUp()
        // Landscape selection and content start must run on the main thread, where
        // updateLocationAndLandscape and startContent check for it.
        Platform.getMainThreadController().post {
            if (!isDisposed) {
                updateLocationAndLandscape(false)
                if (!isStopped && !isContentStarted) {
                    startContent()
                }
            }
        }
        if (!isInBackground) {
            goLiveIfNeeded()
        }
        addScreenListener()
    }

    protected fun afterStartup() {
    }

    /**
     * The screen listener is added from the frame queue, inside a frame, and skipped if the window
     * was disposed meanwhile.
     */
    private fun addScreenListener() {
        glView.frameQueue.add(object : Action {
            override fun run() {
                if (isDisposed) return
                glView.screenController.screen.addChangeListener(screenListener)
            }
        })
    }

    /**
     * The signal is posted for later on the main thread, not emitted from the screen's own
     * callback.
     */
    private fun onScreenChange() {
        Platform.getMainThreadController().postLater {
            if (!isDisposed) {
                surfaceReadySignal.emit()
            }
        }
    }

    /**
     * Consumes the flag, so each pending go-live happens once.
     */
    private fun goLiveIfNeeded() {
        if (isGoLivePending) {
            isGoLivePending = false
            model.momentController.goLive()
        }
    }

    /**
     * The organizer result is handled here first and then passed to the optional callback.
     */
    fun openLandscapeOrganizer(
        landscapeId: String? = null,
        geoBinding: Map<*, *>? = null,
        then: ((LandscapeOrganizerResult) -> Unit)? = null
    ) {
        nativeUi.openLandscapeOrganizer(landscapeId, geoBinding) { result ->
            onLandscapeOrganizerResult(result)
            then?.invoke(result)
        }
    }

    /**
     * Stores the landscape for the resolved location id on the main thread, then opens it on the
     * GL thread; a null id does nothing, and an unresolved location id fails the check.
     */
    fun selectLandscape(landscapeId: String?, isUserAction: Boolean) {
        ThreadAssert.assertMainThread()
        check(isPreloaded) { "still preloading" }
        if (landscapeId == null) return
        val location = model.location
        val landscapeManager = YoModel.landscapeManager
        val resolvedLocationId = checkNotNull(location.resolvedId)
        landscapeManager.selectLandscape(resolvedLocationId, landscapeId)
        glThreadController.postAction(object : Action {
            override fun run() {
                if (isDisposed) return
                openLandscape(landscapeId, isUserAction)
            }
        })
    }

    /**
     * Returns the running task if it already opens the same landscape, cancels it if it opens a
     * different one, and returns null without a task when that landscape is already shown.
     */
    fun openLandscape(landscapeId: String, isUserAction: Boolean): OpenLandscapeTask? {
        check(isPreloaded) { "still preloading" }
        val currentTask = openLandscapeTask
        if (currentTask != null) {
            if (currentTask.landscapeId == landscapeId) {
                return currentTask
            }
            currentTask.cancel()
        }
        val landscapeHolder = glView.scene.landscapeHolder
        if (landscapeHolder.landscape.info.id == landscapeId) {
            return null
        }
        val task = OpenLandscapeTask(landscapeHolder, landscapeId)
        // The task clears openLandscapeTask only if it is still the current one, so a cancelled
        // task finishing late leaves its replacement in place.
        task.onFinishCallback = object : Task2.Callback {
            override fun onFinish(event: TaskEvent) {
                task.dispose()
                if (openLandscapeTask === task) {
                    openLandscapeTask = null
                }
            }
        }
        task.start()
        glView.screenController.watchTask(task, isUserAction)
        openLandscapeTask = task
        return task
    }

    /**
     * Must run on the GL thread after preloading; a null id is logged and skipped, and the current
     * id is skipped silently. A running select task is cancelled before the new one is stored, so
     * at most one runs and onSelectLocationFinish can tell whether a finishing task is still
     * current.
     */
    fun atomicSelectLocation(locationId: String?, isUserAction: Boolean) {
        glThreadController.checkThread()
        check(isPreloaded) { "still preloading" }
        if (locationId == null) {
            severe("atomicSelectLocation(), locationId=null, skipped")
            return
        }
        val location = model.location
        if (location.id == locationId) return
        val landscapeHolder = glView.scene.landscapeHolder
        val task = SelectLocationTask(location, landscapeHolder, locationId)
        selectLocationTask?.cancel()
        selectLocationTask = task
        task.onFinishCallback = onSelectLocationFinish
        val locationBar = glView.screenController.screen.locationBar
        // The loading state is set on this thread, while the location bar's id is set on the main
        // thread.
        locationBar.startLoading()
        Platform.getMainThreadController().post {
            if (!isDisposed) {
                locationBar.setLocationId(locationId)
            }
        }
        task.start()
        glView.screenController.watchTask(task, isUserAction)
    }

    /**
     * Compares against the location a running select task is heading for, or the current one if
     * none runs; if they differ the location is switched first and the landscape is left for the
     * update that follows the switch. While a select task runs, no landscape is opened.
     */
    private fun applyLocationAndLandscape(
        locationId: String?,
        landscapeId: String,
        forceReload: Boolean,
        isUserAction: Boolean
    ) {
        val currentLocationId = model.location.id
        val task = selectLocationTask
        val pendingLocationId = if (task != null) task.locationId else currentLocationId
        if (pendingLocationId != locationId) {
            atomicSelectLocation(locationId, isUserAction)
            return
        }
        if (selectLocationTask != null) return
        // The landscape being opened counts as the current one, so a repeated request for it
        // starts no second task.
        var id = glView.scene.landscape.info.id
        val openTask = openLandscapeTask
        if (openTask != null) {
            id = openTask.landscapeId
            log("Landscape taken from openLandscapeTask(), landscapeId=" + openTask.landscapeId)
        }
        if (!forceReload) {
            // Ids are compared in normalized form; forceReload skips this comparison and goes on
            // to openLandscape.
            if (LandscapeInfo.normalizeId(id) == LandscapeInfo.normalizeId(landscapeId)) return
        }
        openLandscape(landscapeId, isUserAction)
    }

    /**
     * Must run on the main thread and does nothing in static or test mode. It resolves the target
     * location and landscape here and applies them on the GL thread, and only once the GL view is
     * ready.
     */
    fun updateLocationAndLandscape(isUserAction: Boolean) {
        Platform.getMainThreadController().checkThread()
        if (Flags.staticMode || Flags.testMode) return
        val yoModel = YoModel
        val locationId = yoModel.locationManager.getLocationId()
        val landscapeManager = yoModel.landscapeManager
        val locationLandscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        val randomController = landscapeManager.randomController
        val isSubscribed = randomController.onSwitch.has(onRandomLandscapeSwitch)
        // The random switch listener stays attached only while the location uses "#random" and the
        // window is not paused; in every other case it is removed.
        if (locationLandscapeId == "#random" && !isPaused) {
            if (!isSubscribed) {
                randomController.onSwitch.add(onRandomLandscapeSwitch)
            }
            randomController.seeCurrent()
        } else if (isSubscribed) {
            randomController.onSwitch.remove(onRandomLandscapeSwitch)
        }
        var landscapeId = landscapeManager.resolveLandscapeId(locationLandscapeId)
        // While the landscape editor is open, its landscape replaces the one the location would
        // use.
        if (editLandscapeController.isOpen()) {
            val openedLandscapeId = editLandscapeController.openedLandscapeId
            if (openedLandscapeId != null) {
                landscapeId = openedLandscapeId
            }
        }
        val info = LandscapeInfoCollection.getOrNull(landscapeId)
        var isReloadPending = false
        // The reload flag is read once and cleared right away, so the forced reload happens for a
        // single update only; this happens even when the window is not ready and nothing is
        // posted.
        if (info != null) {
            isReloadPending = info.isReloadPending
            if (isReloadPending) {
                info.isReloadPending = false
            }
        }
        if (isReady) {
            glThreadController.post {
                if (!isDisposed) {
                    applyLocationAndLandscape(locationId, landscapeId, isReloadPending, isUserAction)
                }
            }
        }
    }

    /**
     * Reads the weather on the calling thread and sets isCloudy on the main thread, where its
     * setter emits accelerometerSignal; only "partlyCloudy", "fair" and "mostlyCloudy" count as
     * cloudy.
     */
    fun updateCloudiness() {
        if (glThreadController.isDisposed) return
        val clouds = model.momentModel.weather.current.clouds.value
        val cloudy = clouds == "partlyCloudy" || clouds == "fair" || clouds == "mostlyCloudy"
        Platform.getMainThreadController().post {
            isCloudy = cloudy
        }
    }

    /**
     * Allowed only when the user option is enabled and the app is not in test mode; it runs again
     * on every options change.
     */
    private fun updateAccelerometerAllowed() {
        accelerometerController.setAllowed(GeneralOptions.accelerometer.isEnabled && !Flags.testMode)
    }

    /**
     * The GL thread controller is disposed only if it was ready. Tasks are cancelled and cleared,
     * and listeners are removed only under the same isPreloaded and isInitialized flags that
     * guarded adding them, so a window disposed during preload skips the parts it never set up.
     */
    fun dispose() {
        if (this.isReady) {
            glThreadController.dispose(true)
        }
        this.isDisposed = true
        preloadTask?.cancel()
        preloadTask = null
        selectLocationTask?.cancel()
        selectLocationTask = null
        openLandscapeTask?.cancel()
        openLandscapeTask = null

        val yoModel = YoModel
        val randomController = yoModel.landscapeManager.randomController
        if (randomController.onSwitch.has(onRandomLandscapeSwitch)) {
            randomController.onSwitch.remove(onRandomLandscapeSwitch)
        }
        if (this.isPreloaded) {
            model.location.onChange.removeListener(locationControllerListener)
            model.momentModel.onChange.removeListener(weatherListener)
        }
        if (this.isInitialized) {
            if (editLandscapeController.isOpen()) {
                editLandscapeController.dispose()
            }
            yoModel.locationManager.onChange.remove(::onLocationManagerChange)
            yoModel.landscapeManager.onChange.remove(::onLandscapeManagerChange)
            accelerometerController.onChange.removeListener(accelerometerListener)
            accelerometerController.setEnabled(false)
            yoModel.options.onChange.removeListener(optionsListener)
        }
        onDispose()
    }

    open fun onDispose() {
    }

    /**
     * Sound is muted while paused and set back to the stored volume on resume.
     */
    private fun applySoundVolume() {
        var volume = SoundOptions.volume
        if (this.isPaused) {
            volume = 0.0f
        }
        soundManager.setVolume(volume)
    }

    /**
     * Main thread only, and not when content is already started. On the GL thread it starts the
     * landscape, releases the pause request that pauseCount starts with, and sets the model
     * playing.
     */
    private fun startContent() {
        Platform.getMainThreadController().checkThread()
        check(!this.isContentStarted)
        this.isContentStarted = true
        if (DEBUG) log("YoWindow.startContent()")
        accelerometerController.setEnabled(true)
        onStartContentHook()
        glThreadController.post {
            if (this.isDisposed) return@post
            glView.scene.landscapeHolder.start()
            this.requestPause(-1)
            model.setPlaying(true)
        }
    }

    /**
     * The reverse of startContent: one pause request is taken again on the GL thread, which a
     * later startContent releases.
     */
    private fun stopContent() {
        Platform.getMainThreadController().checkThread()
        check(this.isContentStarted)
        this.isContentStarted = false
        if (DEBUG) {
            log("YoWindow.stopContent()")
        }
        accelerometerController.setEnabled(false)
        glThreadController.post {
            if (this.isDisposed) return@post
            if (DEBUG) {
                log("YoWindow.stopContent(), before requestPause()")
            }
            glView.scene.landscapeHolder.stop()
            this.requestPause(1)
            model.setPlaying(false)
        }
        onStopContentHook()
    }

    /**
     * A positive count pauses and a negative count resumes the scene that many times, for example
     * -2 resumes twice. Before preloading the scene is not touched and only pauseCount changes; it
     * is updated in every case, so afterPreload can replay the net total.
     */
    private fun requestPause(count: Int) {
        if (this.isPreloaded) {
            val pauseCounter = glView.scene.pauseCounter
            val n = abs(count)
            for (i in 0 until n) {
                if (count > 0) {
                    pauseCounter.pause()
                } else {
                    pauseCounter.resume()
                }
            }
        }
        this.pauseCount += count
    }

    /**
     * Only changes to the selected, home, geo or info part trigger an update, which is passed on
     * as a user action.
     */
    private fun onLocationManagerChange(e: Event?) {
        val delta = (e as DeltaEvent).delta as LocationManagerDelta
        if (!delta.isSelectedChange && !delta.isHomeChange && !delta.isGeoChange && !delta.isInfoChange) {
            return
        }
        updateLocationAndLandscape(true)
    }

    private fun onLandscapeManagerChange() {
        log("onLandscapeManagerChange()")
        updateLocationAndLandscape(false)
    }

    private fun pauseLocationUpdates() {
        YoModel.locationManager.geoLocationMonitor.suspendMonitoring()
    }

    private fun resumeLocationUpdates() {
        YoModel.locationManager.geoLocationMonitor.startMonitoring()
    }

    /**
     * Selects the home location, applies it, and tells listeners through resetSignal.
     */
    private fun resetToHome() {
        log("resetToHome()")
        val locationManager = YoModel.locationManager
        locationManager.selectLocation("#home", true)
        locationManager.apply()
        resetSignal.emit()
    }

    /**
     * Posted to the GL thread; the check makes starting a game while another one runs fail.
     */
    fun startPrimaryGame() {
        glThreadController.post {
            if (glThreadController.isDisposed) return@post
            check(gameController.game == null)
            gameController.startGame(PrimaryGame(glView))
        }
    }

    /**
     * Same as startPrimaryGame, but also skipped once the window is disposed.
     */
    fun startSecondaryGame() {
        glThreadController.post {
            if (glThreadController.isDisposed) return@post
            if (isDisposed) return@post
            check(gameController.game == null)
            gameController.startGame(SecondaryGame(glView))
        }
    }

    fun selectSurprise(name: String) {
        glThreadController.post {
            if (glThreadController.isDisposed) return@post
            glView.scene.landscape.setSurprise(name)
        }
    }

    /**
     * In edit mode the back action goes to the landscape editor on the main thread; in regular
     * mode it only stops an active pinch, and any other mode throws.
     */
    fun handleBack() {
        val mode = this.mode
        if (mode === Mode.EDIT_LANDSCAPE) {
            Platform.getMainThreadController().post {
                editLandscapeController.onBackAction()
            }
            return
        }
        if (mode !== Mode.REGULAR) {
            throw IllegalStateException("Unexpected")
        }
        val touch = glView.scene.landscapeHolder.touchController
        if (touch.isPinching()) {
            touch.stop()
        }
    }

    /**
     * A geo location stores the binding under the location's info id; any other location stores
     * the landscape id in the cache of its resolved id and then saves and applies the location
     * manager.
     */
    fun saveGeoBinding(landscapeId: String, binding: String?) {
        Platform.getMainThreadController().checkThread()
        val location = model.location
        val id = location.info.id
        if (location.isGeoLocation()) {
            GeoLandscapeBinding.write(id, landscapeId, binding)
            return
        }
        val locationManager = YoModel.locationManager
        val locationCache = LocationCache.ofId(locationManager.resolveId(id))
        locationCache.setLandscapeId(landscapeId)
        locationCache.apply()
        locationManager.save()
        locationManager.apply()
    }

    /**
     * Records when the prompt was answered, which restarts the timeout checked in
     * onLandscapeOrganizerResult.
     */
    private fun onGeoLandscapeBindingSelected(binding: String?) {
        UiOptions.lastGeoLandscapeBindingRequestTimestamp = TimeUtil.now()
        saveGeoBinding(YoModel.landscapeManager.selectedLandscapeId, binding)
        onContentChange()
    }

    private fun onContentChange() {
        onContentChangeHook()
    }

    /**
     * Result code 14 only sets the surprise on the GL thread and returns; codes 15 to 19 hand off
     * to a hook or open an editor page that reopens the organizer when done, and then go on with
     * the shared handling below, like any other code.
     */
    private fun onLandscapeOrganizerResult(result: LandscapeOrganizerResult) {
        val yoModel = YoModel
        val landscapeManager = yoModel.landscapeManager
        when (result.resultCode) {
            14 -> {
                glThreadController.post {
                    if (!glThreadController.isDisposed) {
                        glView.scene.landscape.setSurprise(result.surpriseId)
                    }
                }
                return
            }
            15 -> handleNativeUiActionHook(NativeUi.Action.Primary)
            16 -> handleNativeUiActionHook(NativeUi.Action.Secondary)
            17 -> {
                val controller = editLandscapeController
                controller.editPage(controller.horizonPage) { _, _ -> openLandscapeOrganizer() }
            }
            18 -> {
                val controller = editLandscapeController
                controller.editPage(controller.panPage) { _, _ -> openLandscapeOrganizer() }
            }
            19 -> {
                val controller = editLandscapeController
                controller.editPage(controller.skyEdgePage, result.landscapeId) { _, _ -> openLandscapeOrganizer() }
            }
        }
        val locationId = yoModel.locationManager.getLocationId()
        val selectedLandscapeId = result.selectedLandscapeId
        val selectedId = landscapeManager.selectedLandscapeId
        val bindingId = GeoLandscapeBinding.read(locationId)
        val landscapeTransitionToId = selectedLandscapeId ?: selectedId
        val isHomeLocation = locationId == "#home"
        var toPromptBinding = false
        // The binding prompt is considered only for the home location with geolocation enabled. It
        // shows when the landscape changed, the binding did not, and the last prompt is older than
        // the timeout: outside debug, a diff of 400000 against 300000 prompts. With no stored
        // timestamp, the current time is stored and no prompt is shown.
        if (isHomeLocation && yoModel.locationManager.isGeoLocationEnabled()) {
            val isLandscapeChange = selectedLandscapeId != null && selectedId != selectedLandscapeId
            val isBindingSame = bindingId == result.geoLandscapeBinding
            val isBindingChange = !isBindingSame
            val timeout = if (Flags.debug) 60000L else 300000L
            val timestamp = TimeUtil.now()
            val options = UiOptions
            val diff = timestamp - options.lastGeoLandscapeBindingRequestTimestamp
            var isBindingTimeout = diff > timeout

            if (TimeUtil.isUnset(options.lastGeoLandscapeBindingRequestTimestamp)) {
                options.lastGeoLandscapeBindingRequestTimestamp = TimeUtil.now()
                isBindingTimeout = false
            }

            if (isLandscapeChange && isBindingSame && isBindingTimeout) {
                toPromptBinding = true
            }
            log("bindingPromptTimeout=$diff, isLandscapeChange=$isLandscapeChange, isBindingChange=$isBindingChange, isBindingTimeout=$isBindingTimeout, toPromptBinding=$toPromptBinding")
        }
        // The binding is saved for the newly selected landscape, or for the current one when the
        // result selected none.
        saveGeoBinding(landscapeTransitionToId, result.geoLandscapeBinding)
        if (selectedLandscapeId != null) {
            val landscapeId = landscapeManager.resolveLandscapeId(selectedLandscapeId)
            GeneralOptions.setLandscapeSelected(true)
            if (NativeLandscapeIds.isNative(landscapeId)) {
                GeneralOptions.recentLandscapes.add(landscapeId)
            }
        }

        // Marks the landscape so the next updateLocationAndLandscape reloads it even if it is
        // already shown.
        if (result.isLandscapeModified) {
            LandscapeInfoCollection.getOrNull(landscapeTransitionToId)?.isReloadPending = true
        }

        // onLandscapeResultFinish is skipped when a prompt follows, a landscape was unlocked or
        // created, or an overlay is active.
        if (!toPromptBinding && !result.isLandscapeUnlocked && !result.isLandscapeCreated && overlayController.getActive() == null) {
            onLandscapeResultFinish()
        }
        updateLocationAndLandscape(true)
        // With a prompt, onContentChange is left to the dialog's answer through
        // onGeoLandscapeBindingSelected.
        if (toPromptBinding) {
            val dialogModel = GeoLandscapeBindingDialogViewModel(locationId)
            dialogModel.selectedId.value = result.geoLandscapeBinding
            nativeUi.showBindingDialog(dialogModel) { binding -> onGeoLandscapeBindingSelected(binding) }
            return
        }
        onContentChange()
    }

    /**
     * Called on the main thread at the end of a successful onPreloadFinish, after afterPreload has
     * been posted but possibly before it has run.
     */
    protected abstract fun onPreloadFinishHook()

    protected abstract fun performDefaultActionHook()

    protected abstract fun getBannerControllerHook(): BannerController

    protected abstract fun createOverlayControllerHook(): OverlayController

    protected abstract fun handleNativeUiActionHook(action: NativeUi.Action)

    protected abstract fun getPopupAdControllerHook(): NativePopupAdController

    protected abstract fun createFeatureControllerHook(): FeatureController

    /**
     * Called on the GL thread in afterPreload after the scene has been paused per pauseCount and
     * before any moment request is applied.
     */
    protected abstract fun finishPreloadHook()

    protected abstract fun onContentChangeHook()

    protected abstract fun onPauseHook()

    protected abstract fun onResumeAppHook()

    abstract fun isPopupVisible(): Boolean

    /**
     * Called on the main thread before the GL side of starting content is posted;
     * onStopContentHook runs after the stop is posted.
     */
    protected abstract fun onStartContentHook()

    protected abstract fun onStopContentHook()

    abstract fun onLandscapeResultFinish()

    /** Tells when the safe insets of the window's view change. */
    val safeInsetsChanged = EventDispatcher()

    private val windowModeChanged = EventDispatcher()

    // How the window is shown: 0 full screen, 1 in split screen, 2 picture in picture
    private var windowMode = 0

    fun getWindowMode(): Int = windowMode

    /**
     * Listeners on windowModeChanged are told only of real changes.
     */
    fun setWindowMode(value: Int) {
        if (windowMode == value) return
        windowMode = value
        windowModeChanged.dispatch()
    }

    fun getWindowModeChanged(): EventDispatcher = windowModeChanged

    /**
     * Created once with the window and handed out by getEasterEgg.
     */
    private val easterEgg = EasterEgg(this)

    fun getEasterEgg(): EasterEgg = easterEgg
}
