package app.dog

/** The dog comes on stage and goes about as it does by default ([DefaultDogScript]). */
typealias StageTask = DefaultDogScript

/** The dog walks about where it is and lies down now and then ([WalkDog]). */
typealias WalkTask = WalkDog

/**
 * The dog idles where it stands, again and again, in one of its idles: [variant] 0 sniffing, 1
 * barking, 2 shaking off.
 */
class IdleTask(private val variant: Int) : DogBase("dog_idle") {
    private val idles = arrayOf("idle/sniffing", "idle/barks", "idle/shakes_off")

    override fun onEnter() {
        playAnimation(idles[variant])
    }
}
