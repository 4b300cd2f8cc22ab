/*
 * Thin wrappers over Kotlin's String functions. Callers pass ignoreCase explicitly, and indexOf
 * gives -1 when sub does not occur at or after start.
 */
package text

/** String searches and comparisons, optionally ignoring case. */
object StringUtil {
    /** [text] with its common leading indent and blank first and last lines removed. */
    @JvmStatic
    fun trimIndent(text: String): String = text.trimIndent()

    fun textMatches(a: String, b: String, ignoreCase: Boolean): Boolean = a.equals(b, ignoreCase)

    /** Where [sub] first occurs in [text] from [start] on, or -1. */
    fun indexOf(text: String, sub: String, start: Int, ignoreCase: Boolean): Int = text.indexOf(sub, start, ignoreCase)
}
