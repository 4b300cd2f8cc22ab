package util

/** Draws a value by weight; the same picker as [collection.Playlist]. */
typealias WeightedRandom<T> = collection.Playlist<T>
