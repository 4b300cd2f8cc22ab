// Stands in for the SQLDelight-generated row of the app database's "appdata" table (see Database.kt).
package appdata

/** An app data file downloaded from the server: its server [path] and the [timestamp] of the copy. */
class AppdataEntity(val path: String, val timestamp: Long)
