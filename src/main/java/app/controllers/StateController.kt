package app.controllers

import app.window.AppWindow

/** Keeps the window's state: the parts of the screen the window is in. */
class StateController(val window: AppWindow)
