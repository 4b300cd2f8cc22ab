package scene

import app.gesture.scroll.Landscape

/** What the landscape nest's change signal carries: the landscape just opened. */
typealias LandscapeChangeEvent = Landscape
