package text

/** The part before the first [c], or the whole string when there is none. */
fun String.substringBeforeChar(c: Char): String = substringBefore(c)
