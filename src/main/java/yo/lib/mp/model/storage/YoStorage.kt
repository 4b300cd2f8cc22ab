/*
 * Keeps one StorageAccess for the landscape folder, whose tree URI is stored as a string in the
 * options. treeUri parses it on every read, so forget takes effect at once for every holder.
 * isInitialized only checks that a URI is stored, not that its permission still holds.
 */
package yo.lib.mp.model.storage

import android.net.Uri
import yo.core.options.OptionsStorage

/** The app's storage: the folder the user gave the app (through the system's folder picker) for the landscapes. */
object YoStorage {
    private val landscapeStorageAccess = StorageAccess("landscape_storage_uri")

    @JvmStatic
    fun getLandscapeStorageAccess(): StorageAccess = landscapeStorageAccess

    /** A folder the user gave the app, kept by its tree URI in the options under [key]. */
    class StorageAccess(private val key: String) {
        val treeUri: Uri?
            get() = OptionsStorage.getString(key)?.let(Uri::parse)

        fun isInitialized(): Boolean = treeUri != null

        /** Forgets the folder, as when it is gone. */
        fun forget() = OptionsStorage.setString(key, null)
    }
}
