package update

/** The landscape context's delta, as the parts name it in onUpdate. */
typealias UpdateDelta = yo.lib.mp.gl.landscape.context.LandscapeContextDelta
