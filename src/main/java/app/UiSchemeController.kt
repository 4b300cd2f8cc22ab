/*
 * start hooks the nest's landscape changes and then watches the current landscape. watch moves the
 * light listener from the old landscape's context to the new one before setting the scheme, so
 * only one landscape is heard at a time. dispose undoes both hooks.
 */
package app

import app.gesture.scroll.Landscape
import app.gesture.scroll.LandscapeNest
import rs.lib.mp.ui.UiManager

/**
 * Keeps the UI scheme of [uiManager] fitting the landscape [nest] shows: "dark" while the
 * landscape's light is dark, else "light"; checked on each landscape change and each light change.
 */
class UiSchemeController(private val uiManager: UiManager, private val nest: LandscapeNest) {
    private var landscape: Landscape? = null
    private val onLandscapeChange: (Landscape) -> Unit = { watch(it) }
    private val onLightChange: (Any?) -> Unit = { update() }

    fun start() {
        nest.onLandscapeChange.add(onLandscapeChange)
        watch(nest.landscape)
    }

    fun dispose() {
        nest.onLandscapeChange.remove(onLandscapeChange)
        landscape?.context?.lightChanged?.remove(onLightChange)
        landscape = null
    }

    private fun watch(value: Landscape) {
        // Leaving the old context first keeps a replaced landscape's light changes from
        // overwriting the scheme.
        landscape?.context?.lightChanged?.remove(onLightChange)
        landscape = value
        value.context.lightChanged.add(onLightChange)
        update()
    }

    private fun update() {
        uiManager.setScheme(if (checkNotNull(landscape).context.light.isDark()) "dark" else "light")
    }
}
