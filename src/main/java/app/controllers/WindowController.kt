package app.controllers

import app.window.AppWindow

/** The window's controller of its native window: size, mode and insets. */
class WindowController(val window: AppWindow)
