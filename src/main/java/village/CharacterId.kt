/*
 * Both names, CharacterId and Owner, alias VillageCharacter itself and add no type.
 */
package village

/** The two people of the village ([VillageCharacter]), as the scenes name them. */
typealias CharacterId = VillageCharacter

typealias Owner = VillageCharacter
