/*
 * Static helpers that Java can call. isEqual uses Kotlin ==, so two nulls are equal, and otherwise
 * equals decides. checkNotNull throws IllegalStateException and checkArgument throws
 * IllegalArgumentException, each with the given message.
 */
package app.permission

import android.content.Context
import android.content.pm.ApplicationInfo
import base.App

/** Small checks and facts the screens use: null-safe equality, argument checks, the build's version. */
object AppUtils {
    @JvmStatic
    fun isEqual(a: Any?, b: Any?): Boolean = a == b

    /**
     * The masked debuggable bit is compared with zero, because the infix and binds tighter than
     * !=.
     */
    @JvmStatic
    fun isDebugBuild(): Boolean = App.getInstance().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    @JvmStatic
    fun <T> checkNotNull(value: T?, message: String): T = checkNotNull(value) { message }

    @JvmStatic
    fun checkArgument(condition: Boolean, message: String) = require(condition) { message }

    /** The version code of the installed app. */
    @JvmStatic
    fun getVersionCode(context: Context): Long = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
}
