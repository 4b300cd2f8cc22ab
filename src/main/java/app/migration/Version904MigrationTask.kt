/*
 * Runs on a background thread and copies every Boolean, Long or String entry of the default shared
 * preferences into OptionsStorage. A key already present there is skipped. Entries of other types,
 * such as Int or Float, match no branch of the when and are dropped: {sound=true, ratio=0.5f}
 * copies only sound. The migration is marked done after the loop.
 */
package app.migration

import androidx.preference.PreferenceManager
import base.App
import rs.core.task.ThreadTask
import threading.TaskThreads
import yo.core.options.OptionsStorage

/**
 * The migration of version 904: the options that earlier versions kept in the default preferences
 * move to the options storage, where an option already set there stays; then the migration is done.
 */
class Version904MigrationTask : ThreadTask(TaskThreads.BACKGROUND) {
    override fun doRun() {
        val legacy = PreferenceManager.getDefaultSharedPreferences(App.getInstance())
        for ((key, value) in legacy.all) {
            when (value) {
                is Boolean -> if (!OptionsStorage.contains(key)) OptionsStorage.setBoolean(key, value)
                is Long -> if (!OptionsStorage.contains(key)) OptionsStorage.setLong(key, value)
                is String -> if (!OptionsStorage.contains(key)) OptionsStorage.setString(key, value)
            }
        }
        OptionsStorage.setMigrationDone()
    }
}
