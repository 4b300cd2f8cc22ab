// Stand-in for the app's alarm clock module (its alarm instances' content provider and its
// service), which this fragment lacks: instances are kept in memory, and the service never runs.
package yo.alarm.lib

import alarm.AlarmInstance
import android.content.Context
import android.content.Intent

object AlarmService {
    @JvmStatic
    fun isRunning(): Boolean = false
}

object AlarmStateManager {
    /** The broadcast that moves [instance] to [state] ([action] names why, e.g. "SNOOZE_PAUSE"). */
    @JvmStatic
    fun createActionIntent(context: Context, action: String, instance: AlarmInstance?, state: Int): Intent =
        Intent("deskclock.ALARM_STATE_CHANGE").setPackage(context.packageName)
            .putExtra("action", action).putExtra("_id", instance?.id ?: -1L).putExtra("state", state)
}
