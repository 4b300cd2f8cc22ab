/*
 * next and invoke are aliases of pick. The picker's nullable result is cast to T without a runtime
 * check, because T is erased.
 */
package collection

/**
 * A fixed set of (weight, value) pairs; each pick draws one value by weight on the shared
 * generator (see [RandomPicker]). Weights are relative; an empty set picks null.
 */
class Playlist<T>(private vararg val items: Pair<Float, T>) {

    @Suppress("UNCHECKED_CAST")
    fun pick(): T = MathUtils.randomPicker.pick(items) as T

    fun next(): T = pick()

    operator fun invoke(): T = pick()
}

/** A playlist of the pairs in [items]. */
fun <T> Playlist(items: Array<out Pair<Float, T>>): Playlist<T> = Playlist(*items)
