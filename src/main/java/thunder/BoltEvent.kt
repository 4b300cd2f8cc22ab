package thunder

/** Tells what happens to a [bolt]. */
class BoltEvent(val bolt: Bolt)
