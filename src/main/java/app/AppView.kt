package app

import android.content.Context
import android.view.View

/** The view the app's window shows its stage in. */
abstract class AppView(context: Context) : View(context)
