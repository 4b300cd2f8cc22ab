package strings

/** [n] with at least two digits: 1 gives "01". */
fun formatNumber(n: Int): String = n.toString().padStart(2, '0')
