package app.callback

/** A callback given one value; what it returns is up to its caller (a command registry's creators return the command). */
fun interface Callback2 {
    fun invoke(value: Any?): Any?
}
