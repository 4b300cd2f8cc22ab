package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import rs.core.p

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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        p("HostFragment", "onCreateView")
        return FrameLayout(requireContext())
    }

    override fun onResume() {
        super.onResume()
        p("HostFragment", "onResume")
    }
}
