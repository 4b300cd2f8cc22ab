package village

/** The depth of the road, the main walkway ([VillageLandscape.BASE_X]). */
val VillageLandscape.Companion.baseX: Float
    get() = VillageLandscape.BASE_X

/** The depth of the far edge of the village ([VillageLandscape.BOUNDS_WIDTH]). */
val VillageLandscape.Companion.boundsWidth: Float
    get() = VillageLandscape.BOUNDS_WIDTH
