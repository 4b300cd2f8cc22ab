package sprite

/** The garland of lights ([garland.GarlandSprite]). */
typealias GarlandSprite = garland.GarlandSprite
