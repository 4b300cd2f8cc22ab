/*
 * Only stores the target: owner and getTarget both return it, and DogActor is another name for
 * this class.
 */
package app.dog

import village.VillageCharacter

/**
 * A script of the dog that goes to one of the two humans, [target], to be petted: the human it
 * asks answers its "interaction_request".
 */
abstract class DogScript(private val target: VillageCharacter) : DogBase("dog_to_human") {
    /** Whose dog it is now: the human it goes to. */
    val owner: VillageCharacter
        get() = target

    fun getTarget(): VillageCharacter = target
}

typealias DogActor = DogScript
