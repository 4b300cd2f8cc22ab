package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.display.GlView
import rs.core.p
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
        if (!YoModel.loadTask.isStarted) {
            p("HostFragment", "loading the model")
            YoModel.load()
        }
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
