package landscape

/** The walk graph, as the level map names it. */
typealias Navigation = navigation.Navigator
