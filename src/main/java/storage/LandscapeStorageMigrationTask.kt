/*
 * Runs on a background thread to copy each top-level entry of the old landscapes folder into the
 * user-chosen document tree. Each entry is deleted right after its copy, and completion is
 * recorded once all are done. isNeeded tells callers whether to start the task.
 */
package storage

import android.net.Uri
import android.provider.DocumentsContract
import base.App
import java.io.File
import rs.core.task.ThreadTask
import threading.TaskThreads
import yo.core.options.OptionsStorage
import yo.lib.mp.model.Disk
import yo.lib.mp.model.storage.YoStorage

/**
 * Moves the user's landscapes from the app's own files ([Disk.MY_LANDSCAPES]) into the folder the
 * user gave the app for them, once: each landscape folder is copied with its files, then deleted.
 */
class LandscapeStorageMigrationTask : ThreadTask(TaskThreads.BACKGROUND) {
    override fun doRun() {
        // Throws if no tree has been granted, so access must be obtained before running.
        val treeUri = checkNotNull(YoStorage.getLandscapeStorageAccess().treeUri)
        val root = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))
        for (landscape in oldFolder().listFiles().orEmpty()) {
            // A copy that throws stops the run before this landscape is deleted or the done flag
            // is set, so isNeeded stays true.
            copy(landscape, root)
            landscape.deleteRecursively()
        }
        OptionsStorage.setBoolean(DONE, true)
    }

    private fun copy(file: File, parent: Uri) {
        val resolver = App.getInstance().contentResolver
        if (file.isDirectory) {
            // Folders are recreated and filled recursively, while files go in as generic binary
            // documents. A null from the provider fails the run through checkNotNull.
            val folder = checkNotNull(DocumentsContract.createDocument(resolver, parent, DocumentsContract.Document.MIME_TYPE_DIR, file.name))
            for (child in file.listFiles().orEmpty()) copy(child, folder)
            return
        }
        val document = checkNotNull(DocumentsContract.createDocument(resolver, parent, "application/octet-stream", file.name))
        checkNotNull(resolver.openOutputStream(document)).use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    companion object {
        private const val DONE = "landscape_storage_migrated"

        private fun oldFolder() = File(Disk.getStorageDirPath(Disk.MY_LANDSCAPES))

        /** Whether landscapes are left to move. */
        @JvmStatic
        fun isNeeded(): Boolean = !OptionsStorage.getBoolean(DONE, false) && oldFolder().list().orEmpty().isNotEmpty()
    }
}
