package surface

/** The landscape's GL view, as the HUD names it. */
typealias GlView = app.display.GlView
