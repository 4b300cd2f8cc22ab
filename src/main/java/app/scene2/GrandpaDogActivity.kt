/*
 * Maps the base scene's two think hooks onto named ones: thinkA goes to grandpa's script and
 * thinkB to the dog's. Both defaults are empty, so a subclass overrides only the side it drives.
 */
package app.scene2

import app.dog.Dog
import landscape.spine.SpineActor
import village.ScriptSpineActor

/**
 * A scene of grandpa (side A) and the dog (side B): grandpa's script thinks in [onGrandpaScript],
 * the dog's in [onDogScript].
 */
abstract class GrandpaDogActivity(grandpa: SpineActor, dog: Dog) :
    VillageSceneScript(grandpa, dog) {
    override fun thinkA(script: ScriptSpineActor) = onGrandpaScript(script)

    override fun thinkB(script: ScriptSpineActor) = onDogScript(script)

    open fun onGrandpaScript(s: ScriptSpineActor) {}

    open fun onDogScript(s: ScriptSpineActor) {}
}
