/*
 * Maps each kind of folder to a path under the app's files folder.
 */
package yo.lib.mp.model

import base.App
import java.io.File

/** The folders the app keeps its files in, by kind: [MY_LANDSCAPES], the landscapes the user made. */
object Disk {
    const val MY_LANDSCAPES = 6

    private val folders = mapOf(MY_LANDSCAPES to "landscape/my")

    /**
     * Only MY_LANDSCAPES is mapped; any other type throws NoSuchElementException.
     */
    @JvmStatic
    fun getStorageDirPath(type: Int): String = File(App.getInstance().filesDir, folders.getValue(type)).path
}
