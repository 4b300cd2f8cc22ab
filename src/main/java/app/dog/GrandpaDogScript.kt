/*
 * Hands itself to onReady on start, so the caller can steer the dog through resetDogPosition and
 * playDemoBone; entering adds WalkDog. resolveActivity accepts only the activity of the feed scene
 * grandpa is heading for. It restarts the dog with a new script of this kind whose start adds the
 * scene's feed state, marks the dog spawned and records the activity as the one it is going to.
 */
package app.dog

import app.scene2.DogFeedActivity
import village.ActivityResult

/**
 * The dog's own script, handed to [onReady] once it starts: [resetDogPosition] brings the dog in
 * from the side of its level, [playDemoBone] digs up an item, and [onActionDone] lets it idle on
 * (WalkDog), again each time what it was doing is done.
 */
class GrandpaDogScript(private val onReady: (GrandpaDogScript) -> Unit) : DogBase("grandpaDog") {
    override fun onStart() {
        onReady(this)
    }

    override fun onEnter() {
        onActionDone()
    }

    /**
     * Grandpa's dog scene that he is setting out for ([DogFeedActivity], his head target): the dog
     * drops what it does and waits for him in the scene's feed state. Any other is passed on.
     */
    override fun resolveActivity(activityId: String): ActivityResult {
        // A head target that is not a DogFeedActivity, or none at all, passes.
        val scene = gameContext.grandpa.getHeadTarget() as? DogFeedActivity ?: return ActivityResult.PASS
        if (scene.activityId != activityId) return ActivityResult.PASS
        // Its script starts over with the feed state first, the dog staying out where it is:
        // cancelling only what it runs now would cancel this script too (a cancelled sub-script
        // cancels its parents).
        dog.runScript(GrandpaDogScript { it.addActivity(scene.FeedStateFactory().getScript(dog)) })
        dog.isSpawned = true
        dog.goingActivity = activityId
        return ActivityResult.ACCEPT
    }

    /** Puts the dog just out of the view on its level and walks it in. */
    fun resetDogPosition() {
        prepareEntry()
        walkToTarget()
    }

    /** The dog goes on idling: it walks, sniffs, sits or lies down a while. */
    fun onActionDone() {
        addActivity(WalkDog())
    }

    /** Digs up [item] ("bone", "dinoSkull", "helmet" or "chest") where the dog stands. */
    fun playDemoBone(item: String) {
        if (item == "bone") {
            addActivity(BoneDog())
        } else {
            // Other items are looked up in demoAnimations, so dinoSkull plays
            // scene/digs/dino_scull; getValue throws NoSuchElementException for an item not in the
            // map.
            playAnimation("scene/digs/" + demoAnimations.getValue(item))
        }
    }

    private companion object {
        val demoAnimations = mapOf("dinoSkull" to "dino_scull", "helmet" to "helmet", "chest" to "chest")
    }
}
