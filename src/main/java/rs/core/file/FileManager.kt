package rs.core.file

import rs.core.task.Task2

/** The app's files. */
object FileManager {
    /** The step that readies the file system before files are written, where one is needed: none on Android. */
    fun createInitTask(): Task2? = null
}
