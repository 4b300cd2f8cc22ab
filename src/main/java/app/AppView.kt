/*
 * An abstract Android View; subclasses supply the stage and the screen controller. appWindow must
 * be set before it is first read, or Kotlin throws for the lateinit.
 */
package app

import android.content.Context
import android.view.View
import app.display.ScreenController
import app.window.AppWindow
import rs.lib.mp.pixi.Stage

/** The view the app's window shows its stage in, with the [screenController] of the screen over it. */
abstract class AppView(context: Context) : View(context) {
    abstract val stage: Stage

    abstract val screenController: ScreenController

    /** The window showing this view; set by the window when it makes the view. */
    lateinit var appWindow: AppWindow
}
