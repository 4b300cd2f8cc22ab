/*
 * Helpers for naming display children and clips: several aliases return String.hashCode, numbered
 * builds prefix-plus-number arrays, format pads to two digits, and mirror swaps left and right.
 */
package names

/**
 * Names of display objects and animations: the hash a child is looked up by (the same for the
 * same name on every run), numbered name lists and left/right mirrored names.
 */
object NameHashes {
    /**
     * One pattern covers both words, so a single pass swaps them without turning a freshly written
     * "right" back. It also matches inside longer words and is case-sensitive.
     */
    private val sides = Regex("left|right")

    /** The hash of [name]; the String hash, which the language fixes for a given text. */
    fun hash(name: String): Int = name.hashCode()

    /**
     * Same value as hash: "ab" gives 97 · 31 + 98 = 3105.
     */
    fun hashOf(name: String): Int = hash(name)

    fun getHash(name: String): Int = hash(name)

    fun fromString(name: String): Int = hash(name)

    fun of(name: String): Int = hash(name)

    /** [n] with at least two digits: 1 gives "01", 12 gives "12". */
    fun format(n: Int): String = n.toString().padStart(2, '0')

    /** [count] names: [prefix] followed by start, start + 1, ... (no padding). */
    fun numbered(prefix: String, count: Int, start: Int): Array<String> = Array(count) { prefix + (start + it) }

    /**
     * numbered("walk", 3, 1) gives walk1, walk2, walk3; a count of 0 gives an empty array.
     */
    fun numberedNames(prefix: String, count: Int, start: Int): Array<String> = numbered(prefix, count, start)

    fun buildNames(prefix: String, count: Int, start: Int): Array<String> = numbered(prefix, count, start)

    val generator = Generator

    /** Makes numbered names, as [numbered]. */
    object Generator {
        fun generate(prefix: String, count: Int, start: Int): Array<String> = numbered(prefix, count, start)
    }

    /** [name] with every "left" turned to "right" and every "right" to "left". */
    fun mirror(name: String): String = sides.replace(name) { if (it.value == "left") "right" else "left" }
}

/** The same as [NameHashes]. */
typealias NameHash = NameHashes
