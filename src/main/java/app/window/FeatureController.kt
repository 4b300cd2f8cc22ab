package app.window

/** Tells which features of the app the window offers. */
open class FeatureController
