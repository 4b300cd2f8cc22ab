/*
 * Holds at most one Ringtone. show stops the previous one before looking up the device's default
 * alarm sound, so repeated calls never leave two playing. With no default set, or no ringtone
 * made, it returns silent.
 */
package alarmview

import alarm.AlarmInstance
import android.app.Activity
import android.media.Ringtone
import android.media.RingtoneManager

/** The alarm's sound in [activity]: [show] rings the device's alarm sound until [stopSound]. */
class DisplayContainer(private val activity: Activity) {
    private var ringtone: Ringtone? = null

    fun show(instance: AlarmInstance?) {
        stopSound()
        val uri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) ?: return
        ringtone = RingtoneManager.getRingtone(activity, uri)?.also { it.play() }
    }

    fun stopSound() {
        ringtone?.stop()
        ringtone = null
    }

    fun release() {
        stopSound()
    }
}
