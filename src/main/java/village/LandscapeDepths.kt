package village

/** The depth of the road, the main walkway ([VillageLandscape.BASE_X]). */
val VillageLandscape.Companion.baseX: Float
    get() = VillageLandscape.BASE_X

/** The depth of the yard before the house, where its door opens ([VillageLandscape.HOUSE_FRONT_X]). */
val VillageLandscape.Companion.shedX: Float
    get() = VillageLandscape.HOUSE_FRONT_X

/** The depth of the far edge of the village ([VillageLandscape.BOUNDS_WIDTH]). */
val VillageLandscape.Companion.boundsWidth: Float
    get() = VillageLandscape.BOUNDS_WIDTH
