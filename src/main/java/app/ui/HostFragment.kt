/*
 * Ties the fragment's lifecycle to the shared model and the main window. onCreate starts the model
 * load or reuses one already running, runs migrations once the model is loaded, and hooks Back.
 * onCreateView builds the GL view and the window and links them both ways. It then creates the
 * controllers that need the window and starts the PreloadTask, whose success lets the launching
 * intent be handled. The lifecycle callbacks forward to the window, the GL view and the
 * controllers. mainWindow and the controllers are lateinit, so nothing may touch them before
 * onCreateView.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import app.display.GlView
import app.geolocation.LocationManagerDelta
import app.migration.MigrationController
import app.window.AppWindow
import app.window.PreloadTask
import rs.core.event.DeltaEvent
import rs.core.p
import rs.core.task.Task2
import rs.core.task.TaskList
import sound.SoundManager
import store.StoreBillingService
import window.MainWindow
import yo.lib.mp.model.YoModel

/**
 * Runs the app inside [yo.activity.MainActivity]: creates the model, the window with its GL view,
 * and the main screen's controllers, and drives their lifecycle. The window preloads (waits for
 * the model), then opens the landscape of the selected location; an alarm or notification intent
 * is handled once the model is loaded.
 */
class HostFragment : Fragment() {
    /** When the alarm that opened the activity started, in ms since the epoch. */
    var alarmStartTime = 0L
        private set

    val isFinishing: Boolean
        get() = activity?.isFinishing ?: true

    var glView: GlView? = null
        private set

    lateinit var mainWindow: MainWindow
        private set

    private lateinit var appIndexController: AppIndexController
    private lateinit var backStackController: BackStackController
    private lateinit var alarmController: MainAlarmController
    private lateinit var promoIntentHandler: PromoIntentHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        YoModel.billingServiceFactory = StoreBillingService.Factory
        // A load that is already started is reused, not started a second time.
        val load = if (YoModel.loadTask.isStarted) YoModel.loadTask else {
            p("HostFragment", "loading the model")
            YoModel.load()
        }
        // Handles both a load that finished earlier and one still running.
        if (load.isFinished) runMigrations() else load.onFinishSignal.add { runMigrations() }
        // Tied to this fragment's lifecycle, so the dispatcher asks it only while the fragment is
        // at least started.
        requireActivity().onBackPressedDispatcher.addCallback(this, backCallback)
    }

    /** Tells the back stack of each place selected; home is where Back ends. */
    private val onLocationChange = { e: DeltaEvent ->
        val id = YoModel.locationManager.getLocationId()
        if ((e.delta as LocationManagerDelta).isSelectedChange) {
            // Only selection changes reach the back stack, and all other location deltas are
            // ignored; home resets the root, while any other place is passed to onLocationSelect.
            if (id == "#home") backStackController.changeRootLocation(id) else backStackController.onLocationSelect(id, false)
        }
    }

    /** Back ends the window's pinch or edit, else goes back to the place before, else closes the app. */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val window = mainWindow
            when {
                // A window mode other than REGULAR, or a pinch in progress, takes Back first; the
                // back stack is popped only in regular mode with no pinch.
                window.mode != AppWindow.Mode.REGULAR || window.glView.scene.landscapeHolder.touchController.isPinching() -> window.handleBack()
                // With nothing left to pop, the activity finishes.
                backStackController.canPop() -> backStackController.pop()
                else -> requireActivity().finish()
            }
        }
    }

    /** Runs the upgrade steps the stored version of the app needs, once the model is loaded. */
    private fun runMigrations() {
        // The finish signal also fires after a failed load; migrations run only when the model is
        // loaded.
        if (!YoModel.isLoaded()) return
        val list = TaskList()
        MigrationController().addMigrationTasks(list)
        // The outcome, including any error, is only logged.
        list.onFinishSignal.add { p("HostFragment", "migrations finished, error=${list.error}") }
        list.start()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        p("HostFragment", "onCreateView")
        // Kept in the field for onResume, onPause and onDestroyView, which null-check it.
        val glView = GlView(requireContext()).also { glView = it }
        val window = MainWindow("main")
        mainWindow = window
        window.glView = glView
        glView.appWindow = window
        // Each menu request builds a new OverflowMenu, so its items follow the licence state at
        // that moment.
        glView.screenController.onShowMenu.add { OverflowMenu(requireActivity()).show() }
        window.glThreadController = glView.glThreadController
        window.soundManager = SoundManager.instance
        window.nativeUi = AndroidNativeUi(requireActivity(), window)
        // The "_id" extra marks an alarm launch, the same test that handleIntent uses.
        window.launchSource = if (requireActivity().intent.hasExtra("_id")) "alarm" else "launcher"
        // Called only after the view, thread controller, sound manager and native UI are set on
        // the window.
        window.onGlReady()
        appIndexController = AppIndexController(this)
        backStackController = BackStackController(window)
        // Added after backStackController exists, because the listener calls it.
        YoModel.locationManager.onChange.add(onLocationChange)
        alarmController = MainAlarmController(this)
        promoIntentHandler = PromoIntentHandler(this)
        val preload = PreloadTask()
        window.preloadTask = preload
        // The window leaves preload whether or not the preload succeeded; the intent is handled
        // only on success.
        preload.onFinishCallback = Task2.Callback {
            window.onPreloadFinish()
            if (preload.isSuccess) handleIntent()
        }
        preload.start()
        return glView
    }

    /** Handles the intent that opened the activity: an alarm's (with its instance id) or a notification's. */
    private fun handleIntent() {
        val intent = requireActivity().intent
        if (intent.hasExtra("_id")) {
            // Taken when the intent is handled after preload, not when the activity was created.
            alarmStartTime = System.currentTimeMillis()
            alarmController.handleAlarmIntent(intent)
        } else if (intent.hasExtra(NotificationExtras.EXTRA_TITLE)) {
            promoIntentHandler.handleNotificationIntent(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        mainWindow.onStart()
        mainWindow.onExitBackground()
        appIndexController.start()
    }

    override fun onResume() {
        super.onResume()
        p("HostFragment", "onResume")
        mainWindow.onResume()
        glView?.onResume()
    }

    override fun onPause() {
        // The GL view is paused before the window, the reverse of onResume; a ringing alarm is
        // paused too.
        glView?.onPause()
        mainWindow.onPause()
        alarmController.pauseAlarm()
        super.onPause()
    }

    override fun onStop() {
        appIndexController.stop()
        appIndexController.clear()
        mainWindow.onStop()
        mainWindow.onEnterBackground()
        super.onStop()
    }

    override fun onDestroyView() {
        alarmController.dispose()
        promoIntentHandler.release()
        // The listener is removed before the back stack controller is released, so a late location
        // change cannot reach a released controller.
        YoModel.locationManager.onChange.remove(onLocationChange)
        backStackController.release()
        mainWindow.dispose()
        glView?.dispose()
        // Nulled so the lifecycle callbacks skip it until a new view is made.
        glView = null
        super.onDestroyView()
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
        super.onMultiWindowModeChanged(isInMultiWindowMode)
        // Multi-window is passed to the window as 1, and leaving it as 0.
        mainWindow.setWindowMode(if (isInMultiWindowMode) 1 else 0)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        // Picture-in-picture is passed as 2, and leaving it as 0.
        mainWindow.setWindowMode(if (isInPictureInPictureMode) 2 else 0)
    }
}
