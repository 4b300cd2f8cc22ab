package platform

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Checks the app's runtime permissions. */
object PermissionChecker {
    /** Whether [permission] is granted to the app. */
    @JvmStatic
    fun check(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
