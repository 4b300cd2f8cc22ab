package saf

import android.provider.DocumentsContract
import base.App
import storage.StorageFolder

/** The documents of the folders the user gives the app, through the storage access framework. */
object SafFiles {
    /**
     * Makes the folder [name] in [parent] (a landscape's id names its folder, as a file path does
     * in AcquireNewFileLandscapeIdTask); null when it could not be made.
     */
    fun createFile(parent: StorageFolder, name: String): StorageFolder? =
        DocumentsContract.createDocument(App.getInstance().contentResolver, parent.uri, DocumentsContract.Document.MIME_TYPE_DIR, name)
            ?.let { StorageFolder(it) }
}
