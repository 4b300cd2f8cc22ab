/*
 * Answers from the running API level alone; Android 7 is API level 24 (N).
 */
package connectivity

import android.os.Build

/** How the app may name its files to others: as file:// URIs only before Android 7, which forbids them. */
object ConnectivityChecker {
    fun useFileUri(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
}
