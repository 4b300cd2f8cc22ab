package app.permission

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import yo.lib.mp.model.YoModel

/**
 * An activity on whose screen, while it is on top, the location manager asks the user for the
 * location permissions ([LocationPermissions]) before it follows the device.
 */
abstract class LocationPermissionActivity : AppCompatActivity() {
    private val ask: ((Boolean) -> Unit) -> Unit = { answer ->
        onAnswer = answer
        ActivityCompat.requestPermissions(this, LocationPermissions.getLocationPermissions(), REQUEST_CODE)
    }

    override fun onResume() {
        super.onResume()
        YoModel.locationManager.askPermission = ask
    }

    override fun onDestroy() {
        if (YoModel.locationManager.askPermission === ask) YoModel.locationManager.askPermission = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val answer = onAnswer
        if (requestCode != REQUEST_CODE || answer == null) return
        onAnswer = null
        answer(LocationPermissions.isAnyGranted(grantResults))
    }

    private companion object {
        const val REQUEST_CODE = 1

        /**
         * The answer asked for: held here, so that the screen made anew while it is asked
         * (rotated) hands it on.
         */
        var onAnswer: ((Boolean) -> Unit)? = null
    }
}
