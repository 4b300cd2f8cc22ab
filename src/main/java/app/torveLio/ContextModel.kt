package app.torveLio

import yo.lib.mp.gl.landscape.context.LandscapeContext

/** The context's model, in the form the sign calls it. */
internal fun LandscapeContext.getModel(): LandscapeContext.Model = model
