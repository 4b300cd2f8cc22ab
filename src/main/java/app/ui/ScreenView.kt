/*
 * Holds the HUD's shared state: the surface height and the listeners told when it changes, the
 * location bar, and the alarm prompt. setSurfaceHeight ignores an unchanged value. It tells the
 * listeners from a copy of the list, so a listener may add or remove listeners while it is being
 * called.
 */
package app.ui

import prompt.AlarmPrompt

/**
 * The screen drawn over the landscape, the HUD's root: its surface height, the [locationBar], and
 * the listeners told when it changes.
 */
open class ScreenView {
    /** Told when the screen changes. */
    fun interface ChangeListener {
        fun onChange(value: Boolean)
    }

    val locationBar = LocationBar()

    /** The alarm's prompt, shown while an alarm rings. */
    val alarmPrompt = AlarmPrompt()

    var surfaceHeight = 0
        private set

    private val listeners = ArrayList<ChangeListener>()

    fun addChangeListener(listener: ChangeListener) {
        listeners.add(listener)
    }

    fun removeChangeListener(listener: ChangeListener) {
        // Removes one occurrence, so a listener added twice is still there once.
        listeners.remove(listener)
    }

    fun setSurfaceHeight(value: Int) {
        if (surfaceHeight == value) return
        surfaceHeight = value
        // Every listener is passed true.
        listeners.toList().forEach { it.onChange(true) }
    }
}

/** The bar naming the location shown; it shows a spinner while another loads. */
class LocationBar {
    var locationId: String? = null
        private set

    var isLoading = false
        private set

    fun startLoading() {
        isLoading = true
    }

    fun setLocationId(id: String) {
        locationId = id
        // Setting a location ends any loading that startLoading began.
        isLoading = false
    }
}
