/*
 * Builds the download's URL and its local path from the same server path, so "tex/sky.png" goes to
 * files/appdata/tex/sky.png. A successful download is recorded in the database.
 */
package yo.lib.mp.model.appdata

import app.database.DatabaseHolder
import base.App
import java.io.File
import platform.AppContext
import rs.core.file.FileDownloadTask
import server.ServerConfig

/**
 * Downloads the app data file [serverPath] (a texture, say), of the server's copy of [timestamp],
 * from the server's "appdata" host into the app's files; a download is recorded in the database's
 * appdata table, which [LoadAppdataFileEntities] reads.
 */
class AppdataFileDownloadTask(private val serverPath: String, private val timestamp: Long) : FileDownloadTask(
    ServerConfig.protocolPrefix() + "appdata." + AppContext.getDomain() + "/" + serverPath,
    File(App.getInstance().filesDir, "appdata/$serverPath").path
) {
    override fun doRun() {
        super.doRun()
        // Only a download that left a result file is recorded, so a failed one leaves the table as
        // it was.
        if (getResultFile() != null) DatabaseHolder.getDatabase().appdataQueries.insertOrReplace(serverPath, timestamp)
    }
}
