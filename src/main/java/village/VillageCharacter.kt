/*
 * Names the two people the village scenes can refer to.
 */
package village

/** The two people of the village. */
enum class VillageCharacter {
    GRANDPA,
    GRANDMA
}
