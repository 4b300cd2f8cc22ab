package sprite

/** The garland of lamps ([decoration.GarlandSprite]). */
typealias GarlandSprite = decoration.GarlandSprite
