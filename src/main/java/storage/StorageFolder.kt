package storage

import android.net.Uri

/** A document (a folder or a file) in the folder the user gave the app, by its [uri]. */
class StorageFolder(val uri: Uri)
