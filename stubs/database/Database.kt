// Stands in for the SQLDelight-generated database of the app (its driver is not served here):
// just the generated API the location code calls (DatabaseHolder.getDatabase(), transaction,
// propertiesQueries, locationQueries, appdataQueries, executeAsList/executeAsOneOrNull), on Android's SQLite.
package app.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import appdata.AppdataEntity
import base.App

/** The app's database, opened for the running app. */
object DatabaseHolder {
    private var database: Database? = null

    @JvmStatic
    @Synchronized
    fun getDatabase(): Database {
        val app = App.getInstance()
        return database?.takeIf { it.context === app } ?: Database(app).also { database = it }
    }
}

/**
 * The tables: "properties" (key, value) and "location" (id, value), values JSON text; "appdata"
 * (path, timestamp), the app data files downloaded from the server.
 */
class Database(val context: Context) {
    private val helper = object : SQLiteOpenHelper(context, "app.db", null, 2) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE properties (key TEXT NOT NULL PRIMARY KEY, value TEXT NOT NULL)")
            db.execSQL("CREATE TABLE location (id TEXT NOT NULL PRIMARY KEY, value TEXT NOT NULL)")
            onUpgrade(db, 1, 2)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("CREATE TABLE appdata (path TEXT NOT NULL PRIMARY KEY, timestamp INTEGER NOT NULL)")
        }
    }

    private val db: SQLiteDatabase
        get() = helper.writableDatabase

    val propertiesQueries = PropertiesQueries()
    val locationQueries = LocationQueries()
    val appdataQueries = AppdataQueries()

    /** Runs [body] in a transaction: committed when it returns, rolled back when it throws, which is thrown on. */
    fun transaction(body: Transaction.() -> Unit) {
        val transaction = Transaction()
        db.beginTransaction()
        try {
            transaction.body()
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            transaction.onError.forEach { it() }
            throw e
        } finally {
            db.endTransaction()
            transaction.onAlways.forEach { it() }
        }
    }

    /** What to run when the transaction fails, and always after it. */
    class Transaction {
        internal val onError = ArrayList<() -> Unit>()
        internal val onAlways = ArrayList<() -> Unit>()

        fun onError(block: () -> Unit) {
            onError.add(block)
        }

        fun onAlways(block: () -> Unit) {
            onAlways.add(block)
        }
    }

    /** A query, run when its rows are asked for. */
    class Query<T>(private val run: () -> List<T>) {
        fun executeAsList(): List<T> = run()

        /**
         * More than one row gives null here; SQLDelight's executeAsOneOrNull throws
         * IllegalStateException instead.
         */
        fun executeAsOneOrNull(): T? = run().singleOrNull()
    }

    class Properties(val key: String, val value: String)

    class Location(val id: String, val value: String)

    inner class PropertiesQueries {
        fun selectByKey(key: String): Query<Properties> = Query {
            select("SELECT key, value FROM properties WHERE key = ?", arrayOf(key)) { Properties(it[0], it[1]) }
        }

        fun insertOrReplace(key: String, value: String) {
            db.insertWithOnConflict("properties", null, ContentValues().apply {
                put("key", key)
                put("value", value)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    inner class LocationQueries {
        fun selectAll(): Query<Location> = Query {
            select("SELECT id, value FROM location", null) { Location(it[0], it[1]) }
        }

        fun insert(id: String, value: String) {
            db.insertOrThrow("location", null, ContentValues().apply {
                put("id", id)
                put("value", value)
            })
        }

        fun deleteAll() {
            db.delete("location", null, null)
        }
    }

    inner class AppdataQueries {
        fun selectAll(): Query<AppdataEntity> = Query {
            select("SELECT path, timestamp FROM appdata", null) { AppdataEntity(it[0], it[1].toLong()) }
        }

        fun insertOrReplace(path: String, timestamp: Long) {
            db.insertWithOnConflict("appdata", null, ContentValues().apply {
                put("path", path)
                put("timestamp", timestamp)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    private fun <T> select(sql: String, args: Array<String>?, row: (List<String>) -> T): List<T> =
        db.rawQuery(sql, args).use { cursor ->
            val rows = ArrayList<T>()
            while (cursor.moveToNext()) rows.add(row(List(cursor.columnCount) { cursor.getString(it) }))
            rows
        }
}
