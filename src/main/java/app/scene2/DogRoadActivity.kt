/*
 * A DogFeedActivity with a fixed scale of 120 and a feed mode drawn at random on start. Each
 * side's script is checked for its expected type and then queued its part of the feed. It also
 * gets a callback that ends the actor's activity and the shared feed ending.
 */
package app.scene2

import app.dog.Dog
import app.dog.DogBase
import app.grandpa.BaseScene
import app.grandpa.GrandpaActor
import village.ScriptSpineActor

/**
 * Grandpa meets the dog on the road: he whistles, the dog comes up to him and he feeds it in a
 * feed mode picked at start; then both go back to what they were doing.
 */
class DogRoadActivity(grandpa: GrandpaActor, dog: Dog) : DogFeedActivity("dog_road", grandpa, dog) {
    init {
        scale = 120.0f
    }

    override fun onStart() {
        mode = pickRandomMode()
    }

    override fun onGrandpaScript(s: ScriptSpineActor) {
        require(s is BaseScene)
        playWhistle(s)
        playOnModeDispatch(s)
        s.addCallback { s.spine.finishActivity() }
        finishFeed(s)
    }

    override fun onDogScript(s: ScriptSpineActor) {
        require(s is DogBase) { "not ScriptDog, s=$s" }
        idleWalk(s)
        playFeedPhase(s)
        s.addCallback { s.spine.finishActivity() }
        finishFeed(s)
    }
}
