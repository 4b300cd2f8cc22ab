/*
 * Base for the cat scripts built on WalkBehavior. It sets the walking speed and gives the skeleton
 * a random scale on each start. While fadeTimer is positive, each update eases world Z back toward
 * baseWorldZ. It also picks shorter or zero blend times for certain animation pairs and otherwise
 * defers to the parent.
 */
package app.scene

import animal.WalkBehavior
import kotlin.math.exp
import kotlin.random.Random

/**
 * Shared cat behaviour for wandering, idle and special state transitions.
 */
abstract class CatBase : WalkBehavior("cat") {
    companion object
    private var fadeTimer = 0f
    private var baseWorldZ = 0f

    init {
        actorConfig.speed = 2f
    }

    override fun dispose() {
        super.dispose()
        spineObject.onPostUpdate.removeAll()
    }

    override fun doStart() {
        super.doStart()
        // Scale is uniform in [0.9, 1.1), so each run gives the cat a slightly different size.
        spine.defaultScale = 0.9f + Random.nextFloat() * 0.2f
    }

    override fun onUpdate(f: Long) {
        super.onUpdate(f)
        // f is in milliseconds. Each frame the gap to baseWorldZ is multiplied by exp(-2·seconds);
        // at 16 ms it shrinks by about 0.969, so the rate does not depend on frame rate.
        val f2 = f * 0.001f
        if (fadeTimer > 0f) {
            fadeTimer -= f2
            // Exponentially ease world Z towards baseWorldZ while the timer runs
            actor.worldZ = baseWorldZ + (actor.worldZ - baseWorldZ) * exp(-f2 * 2f)
        }
    }

    /**
     * Pairs are checked in order and the first match wins; for example, idle/stretch to walk/start
     * gets 0.3, and unmatched pairs fall through to the parent.
     */
    override fun getTransitionDuration(fromAnim: String, toAnim: String): Float {
        if (fromAnim == "walk/0" && toAnim == "walk/turn") return 0.1f
        if (fromAnim == "run/0" && toAnim == "run/turn") return 0.1f
        if (fromAnim.startsWith("idle/") && toAnim == "walk/start") return 0.3f
        if (fromAnim == "walk/stop" && toAnim.startsWith("idle/")) return 0.4f
        if (fromAnim == "walk/0" && toAnim.startsWith("idle/")) return 0.25f
        if (fromAnim.startsWith("idle/") && toAnim == "walk/0") return 0.25f
        // Zero means an instant cut away from these two animations, whatever the target is.
        if (fromAnim == "scene/grandma_pet/end" || fromAnim == "grandpa/fisher/fishing_busted") return 0f
        return super.getTransitionDuration(fromAnim, toAnim)
    }

    /**
     * The cast throws ClassCastException if the actor is not a CatActor.
     */
    val cat: CatActor
        get() = actor as CatActor
}
