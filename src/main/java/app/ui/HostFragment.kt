package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.display.GlView
import app.migration.MigrationController
import rs.core.p
import rs.core.task.TaskList
import store.StoreBillingService
import yo.lib.mp.model.YoModel

/**
 * Runs the app inside [yo.activity.MainActivity]: creates the model and the window and drives
 * their lifecycle.
 */
class HostFragment : Fragment() {
    /** When the alarm that opened the activity started, in ms since the epoch. */
    var alarmStartTime = 0L
        private set

    val isFinishing: Boolean
        get() = activity?.isFinishing ?: true

    var glView: GlView? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        YoModel.billingServiceFactory = StoreBillingService.Factory
        val load = if (YoModel.loadTask.isStarted) YoModel.loadTask else {
            p("HostFragment", "loading the model")
            YoModel.load()
        }
        if (load.isFinished) runMigrations() else load.onFinishSignal.add { runMigrations() }
    }

    /** Runs the upgrade steps the stored version of the app needs, once the model is loaded. */
    private fun runMigrations() {
        if (!YoModel.isLoaded()) return
        val list = TaskList()
        MigrationController().addMigrationTasks(list)
        list.onFinishSignal.add { p("HostFragment", "migrations finished, error=${list.error}") }
        list.start()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        p("HostFragment", "onCreateView")
        return GlView(requireContext()).also { glView = it }
    }

    override fun onResume() {
        super.onResume()
        p("HostFragment", "onResume")
        glView?.onResume()
    }

    override fun onPause() {
        glView?.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        glView?.dispose()
        glView = null
        super.onDestroyView()
    }
}
