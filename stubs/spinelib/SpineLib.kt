// Stands in for the native Spine runtime, which this build does not have: the same calls, done in
// Kotlin on the plain skeleton files that SkeletonData.kt describes.
package spinelib

/** The native Spine runtime's entry point: [instance] gives the platform whose [SpineApi] the app calls. */
class SpineLib private constructor() {
    private val platform = SpinePlatform()

    fun platform(): SpinePlatform = platform

    companion object {
        @JvmStatic
        val instance = SpineLib()
    }
}

/** The runtime on this platform. */
class SpinePlatform {
    private val api = SpineApi()

    fun api(): SpineApi = api
}

/**
 * The runtime's objects by pointer. A pointer is never reused, so a handle kept after its object
 * ended still finds it, and 0 stays "none".
 */
internal object Pointers {
    private val objects = HashMap<Long, Any>()
    private var last = 0L

    @Synchronized
    fun add(o: Any): Long {
        objects[++last] = o
        return last
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T> get(cptr: Long): T? = objects[cptr] as T?

    @Synchronized
    fun remove(cptr: Long) {
        objects.remove(cptr)
    }
}

/** An object of the runtime, known to the app by its [cptr]. */
internal abstract class Native {
    val cptr = Pointers.add(this)
}
