package navigation

/** The walk graph, as targets name it. */
typealias Navigation = Navigator
