/*
 * Wraps a StorageAccess, whose tree URI lives in the options, to tell whether the user's landscape
 * folder can still be written and to give the folder for a directory type. Every call reads the
 * URI anew, so after forgetCurrentStorageFolder both methods report no folder.
 */
package yo.lib.mp.model.landscape.saf

import android.provider.DocumentsContract
import base.App
import storage.StorageFolder
import yo.lib.mp.model.storage.YoStorage

/** The landscapes in the folder the user gave the app for them ([access]). */
class LandscapeStorage(private val access: YoStorage.StorageAccess) {
    enum class StorageDirType {
        /** The user's own landscapes: right in the folder, where LandscapeStorageMigrationTask moved them. */
        MY
    }

    /** Whether the folder is given and the app may still write to it. */
    fun isStorageDirAvailable(): Boolean {
        val treeUri = access.treeUri ?: return false
        // A URI still kept in the options counts as unavailable once the content resolver no
        // longer holds a persisted write grant for it.
        return App.getInstance().contentResolver.persistedUriPermissions.any { it.uri == treeUri && it.isWritePermission }
    }

    /** The folder of the landscapes of [type]; null while no folder is given. */
    fun findOrCreateDir(type: StorageDirType): StorageFolder? {
        val treeUri = access.treeUri ?: return null
        return when (type) {
            // MY resolves to the root document of the given tree, built from the tree's own
            // document id.
            StorageDirType.MY -> StorageFolder(DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)))
        }
    }

    fun forgetCurrentStorageFolder() = access.forget()
}
