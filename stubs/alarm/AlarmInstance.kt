// Stand-in for the alarm clock module's alarm instances (its content provider is not in this
// fragment): the instances are kept in memory by id.
package alarm

import android.content.ContentResolver

/** One ringing of an alarm. */
class AlarmInstance(@JvmField val id: Long) {
    companion object {
        /** The instances there are, by id. */
        val instances = HashMap<Long, AlarmInstance>()

        @JvmStatic
        fun load(resolver: ContentResolver, id: Long): AlarmInstance? = instances[id]
    }
}
