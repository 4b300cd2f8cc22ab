/*
 * Tests which location permissions LocationPermissions asks for at each SDK level and how it
 * judges a grant. atSdk swaps Build.VERSION.SDK_INT by reflection for one block and restores it
 * afterwards, so one JVM sees each level in turn.
 */
package app.permission

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LocationPermissionsTest {
    private fun <T> atSdk(sdk: Int, block: () -> T): T {
        val real = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        try {
            return block()
        } finally {
            // Restored even when the block throws, so later checks never run at a swapped level.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", real)
        }
    }

    @Test
    fun permissionsAskedBySdk() {
        // Maps each level to the list asked for, e.g. 29 to [fine, background].
        val asked = listOf(28, 29, 30, 31, 35).associateWith { atSdk(it) { LocationPermissions.getLocationPermissions().toList() } }
        assertEquals(listOf(ACCESS_FINE_LOCATION), asked[28])
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION), asked[29])
        assertEquals(listOf(ACCESS_FINE_LOCATION), asked[30])
        // From 31 coarse is asked next to fine, and stays so at 35.
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), asked[31])
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), asked[35])
    }

    @Test
    fun coarseLocationCountsFromSdk31() {
        // PackageManager's PERMISSION_DENIED is -1 and PERMISSION_GRANTED is 0.
        val denied = -1
        // The second entry granted counts only from 31, where the request holds [fine, coarse].
        assertFalse(atSdk(30) { LocationPermissions.isAnyGranted(intArrayOf(denied, 0)) })
        assertTrue(atSdk(31) { LocationPermissions.isAnyGranted(intArrayOf(denied, 0)) })
        assertTrue(atSdk(30) { LocationPermissions.isAnyGranted(intArrayOf(0)) })
        // A null answer is refused without any SDK swap.
        assertFalse(LocationPermissions.isAnyGranted(null))
        // an interrupted request's empty answer, and a short one
        assertFalse(atSdk(31) { LocationPermissions.isAnyGranted(intArrayOf()) })
        assertFalse(atSdk(31) { LocationPermissions.isAnyGranted(intArrayOf(denied)) })

        // No permission is granted in the shadow app yet.
        assertFalse(LocationPermissions.INSTANCE.hasLocationAccess())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION)
        // Coarse access alone gives location access only from 31.
        assertFalse(atSdk(30) { LocationPermissions.INSTANCE.hasLocationAccess() })
        assertTrue(atSdk(31) { LocationPermissions.INSTANCE.hasLocationAccess() })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
        // Fine access counts at 30 as well.
        assertTrue(atSdk(30) { LocationPermissions.INSTANCE.hasLocationAccess() })
    }
}
