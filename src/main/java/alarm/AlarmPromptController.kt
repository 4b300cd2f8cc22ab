/*
 * Rebuilds the panel on every change of the screen's alarm prompt, and once more at construction.
 * The old panel always closes first, and a new one opens only while the prompt is active and the
 * screen is not disposed.
 */
package alarm

import app.hud.BaseHudScreen
import app.hud.PromptPanel
import i18n.Localizer

/**
 * Shows the alarm's prompt on the [screen]'s HUD while the screen's alarm prompt is active, with
 * Snooze and Dismiss: a press finishes the prompt with the answer, 1 (snooze) or 2 (dismiss).
 */
open class AlarmPromptController(val screen: BaseHudScreen) {
    private val prompt = screen.viewContext.screenController.screen.alarmPrompt
    private var panel: PromptPanel? = null

    init {
        prompt.onChange.add { update() }
        update()
    }

    private fun update() {
        // Closed before the checks, so an inactive prompt or a disposed screen leaves no panel
        // behind.
        panel?.close()
        panel = null
        if (!prompt.isActive() || screen.isDisposed) return
        val labels = listOf(Localizer.get("Snooze"), Localizer.get("Dismiss"))
        panel = PromptPanel(screen, Localizer.get("Alarm"), labels) { prompt.finish(it + 1) }
    }
}
