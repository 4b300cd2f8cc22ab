package yo.lib.mp.model.landscape

/** Where a landscape's view is panned to ([x], [y], in pixels) and its [scale]. */
data class LandscapeTransform(val x: Float, val y: Float, val scale: Float)
