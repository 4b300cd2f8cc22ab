/*
 * Keeps two switches: enabled starts off and allowed starts on. isRunning needs both, so
 * setEnabled(true) alone makes it run, and a later setAllowed(false) stops it.
 */
package app.sensor

import rs.core.event.Signal

/**
 * Reads the device's tilt for the landscape's parallax while enabled and allowed (an option);
 * [onChange] tells each reading. There is no sensor here, so no reading comes.
 */
class AccelerometerController {
    val onChange = Signal<Any>()

    var isEnabled = false
        private set

    var isAllowed = true
        private set

    val isRunning: Boolean
        get() = isEnabled && isAllowed

    fun setEnabled(value: Boolean) {
        isEnabled = value
    }

    fun setAllowed(value: Boolean) {
        isAllowed = value
    }
}
