/*
 * Three dog scripts that differ in how they start. The stage one brings the dog in and walks it to
 * its target, the walk one activates its spine, and the idle one plays a clip chosen by variant.
 * The first two add WalkDog on entering.
 */
package app.dog

/**
 * The dog comes on stage, in from the side of its level as its own script brings it
 * ([GrandpaDogScript.resetDogPosition]), and goes about as it does by default ([WalkDog]).
 */
class StageTask : DogBase("dog_stage") {
    override fun onStart() {
        prepareEntry()
        walkToTarget()
    }

    override fun onEnter() {
        addActivity(WalkDog())
    }
}

/** The dog shows where it was placed, walks about there and lies down now and then ([WalkDog]). */
class WalkTask : DogBase("dog_walk") {
    override fun onStart() {
        animal.activateSpine()
    }

    override fun onEnter() {
        addActivity(WalkDog())
    }
}

/**
 * The dog idles where it stands, again and again, in one of its idles: [variant] 0 sniffing, 1
 * barking, 2 shaking off.
 */
class IdleTask(private val variant: Int) : DogBase("dog_idle") {
    private val idles = arrayOf("idle/sniffing", "idle/barks", "idle/shakes_off")

    override fun onEnter() {
        // variant must be 0, 1 or 2; any other makes the array access throw.
        playAnimation(idles[variant])
    }
}
