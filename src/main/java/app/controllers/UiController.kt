package app.controllers

import app.window.AppWindow

/** The window's native UI: dialogs and screens opened over the landscape. */
class UiController(val window: AppWindow)
