package surface

/** The GL view, as the phone screen names it. */
typealias GlView = app.display.GlView
