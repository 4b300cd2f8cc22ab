package cyvimex

import app.gesture.scroll.LandscapePart
import rs.lib.mp.pixi.Renderer

/** The part's renderer, in the form the horse part reads it. */
internal val LandscapePart.renderer: Renderer
    get() = getRenderer()
