/*
 * listOf copies the array, while asList wraps it so that later writes to the array show through.
 * stringSet drops duplicates.
 */
package util

import names.NameHashes

/** Array to collection helpers. */
object Arrays2 {
    @JvmStatic
    fun <T> listOf(array: Array<out T>): List<T> = array.toList()

    fun <T> asList(array: Array<out T>): List<T> = array.asList()

    fun stringSet(vararg strings: String): Set<String> = strings.toSet()

    /** [count] names: [prefix] followed by start, start + 1, ... */
    fun numbered(prefix: String, count: Int, start: Int): Array<String> = NameHashes.numbered(prefix, count, start)
}
