package app.platform

/** An action posted to a thread. */
fun interface Action : Runnable
