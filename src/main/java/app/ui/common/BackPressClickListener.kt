package app.ui.common

import android.app.Activity
import android.view.View
import java.lang.ref.WeakReference

/**
 * Calls onBackPressed on the referenced activity when clicked
 */
class BackPressClickListener(activity: Activity) : View.OnClickListener {
    /**
     * Held weakly so a lingering view does not keep a finished activity in memory.
     */
    private val activityRef: WeakReference<Activity> = WeakReference(activity)

    /**
     * Does nothing once the activity has been collected.
     */
    override fun onClick(view: View) {
        // Check if the activity reference is still valid
        if (activityRef.get() != null) {
            activityRef.get()?.onBackPressed()
        }
    }
}
