package app.dog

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
            playAnimation("scene/digs/" + demoAnimations.getValue(item))
        }
    }

    private companion object {
        val demoAnimations = mapOf("dinoSkull" to "dino_scull", "helmet" to "helmet", "chest" to "chest")
    }
}
