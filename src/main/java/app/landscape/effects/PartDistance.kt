package app.landscape.effects

import app.gesture.scroll.LandscapePart

/** How far from the viewer the part is, in landscape units: its pseudo-Z. */
fun LandscapePart.getDistance(): Float = getPseudoZ()
