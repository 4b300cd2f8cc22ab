/*
 * Thin wrappers over android.util.Log. All the names end in p, d, v, warn or severe, and those
 * given no tag use TAG.
 */
package rs.core

import android.util.Log

/** The tag of the app's log lines that name no tag of their own. */
const val TAG = "app"

fun p(message: String) {
    Log.i(TAG, message)
}

fun p(tag: String, message: String) {
    Log.i(tag, message)
}

/**
 * Given a JVM name of its own, since this extension and p(String) would otherwise compile to the
 * same static signature.
 */
@JvmName("pString")
fun String.p() = p(this)

fun log(message: String) = p(message)
fun log(tag: String, message: String) = p(tag, message)
fun info(message: String) = p(message)
fun logInfo(message: String) = p(message)
fun printLog(message: String) = p(message)
fun pCompact(message: String) = p(message)

fun debugLog(message: String) {
    Log.d(TAG, message)
}

fun d(tag: String, message: String) {
    Log.d(tag, message)
}

fun v(tag: String, message: String) {
    Log.v(tag, message)
}

fun warn(message: String) {
    Log.w(TAG, message)
}

fun severe(message: String) {
    Log.e(TAG, message)
}

fun severe(t: Throwable) {
    Log.e(TAG, t.toString(), t)
}

/**
 * Renamed because of the same clash, here with severe(String).
 */
@JvmName("severeString")
fun String.severe() = severe(this)

fun formatStackTrace(t: Throwable): String = Log.getStackTraceString(t)
