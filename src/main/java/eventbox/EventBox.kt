/*
 * Holds the app view whose HUD shows the event box.
 */
package eventbox

import app.AppView

/** The box of app events (new landscapes, news) the HUD of [view] shows. */
class EventBox(val view: AppView) {
    fun dispose() {
    }
}
