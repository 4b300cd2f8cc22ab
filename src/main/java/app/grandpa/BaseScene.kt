package app.grandpa

import actor.command.ScriptCommand
import animals.PigActor
import app.commands.ScriptHuman
import app.landscape.grandma.GrandmaActor
import app.grandpa.model.GrandpaController as WalkBehavior
import behavior.WaterAnimations
import landscape.spine.SpineActor

abstract class BaseScene(id: String) : ScriptHuman(id) {

    companion object {
        val headAnims = arrayOf(
            "head_3_2", "head_face", "head_face_back", "head_profil",
            "man_0006_ear", "man_0006_face", "man_0007_hare", "man_0008_head_shadow", "man_0009_head_back",
        )
        val nakedAnims = arrayOf(
            "naked_flowers", "naked_gray", "naked_strip"
        )
    }

    inner class UmbrellaOpenAction : ScriptCommand() {

        private val animName = "umbrellaOpen"
        
        override fun describe(): String {
            return animName
        }

        /**
         * The umbrella item is attached only when the opening animation on track 0 completes.
         */
        override fun update2(deltaTime: Float) {
            waitTrack(0, deltaTime) {
                showUmbrella()
            }
        }

        override fun execute() {
            actor.isVisible = true
            activityMixer.play(0, "umbrella/start_left", false)
        }
    }

    inner class UmbrellaCloseAction : ScriptCommand() {

        private val animName = "umbrellaClose"
        
        override fun describe(): String {
            return animName
        }

        override fun update2(deltaTime: Float) {
            waitTrack(0, deltaTime)
        }

        override fun execute() {
            actor.isVisible = true
            // Dropping the item before the closing animation runs; hideUmbrella checks the flag
            // and throws if the umbrella is not up.
            if (umbrellaUp) hideUmbrella()
            activityMixer.play(0, "umbrella/end_left", false)
        }
    }

    init {
        actorConfig.inertiaMode = SpineActor.InertiaMode.NO_INERTIA
        completeMargin = 0.6f
    }

    /**
     * Tracks whether the umbrella item is attached so finishing or closing drops it only once it
     * was shown.
     */
    private var umbrellaUp = false

    private fun showUmbrella() {
        umbrellaUp = true
        human.attachItem(0, 0, "umbrella", null, 0f, 0.93f)
    }

    /**
     * The flag stays true after dropping, so a later close or finish calls dropSlotNow again.
     */
    private fun hideUmbrella() {
        check(umbrellaUp)
        human.dropSlotNow("umbrella")
    }

    private fun getGrandmaActor(): GrandmaActor {
        return gameContext.grandma
    }

    protected val pig: PigActor
        get() = gameContext.pigActor

    val grandpa: GrandpaActor
        get() = actor as GrandpaActor

    protected val walkBehavior: WalkBehavior
        get() = grandpa.controller

    protected fun playUmbrellaAnim() {
        loadSkeleton("umbrella", "animation", 1f)
    }

    override fun onSetup() {
        super.onSetup()
        // Pig and grandma are loaded ahead so they are ready when the scene needs them; the
        // callbacks do nothing.
        pig.loadAsync { _ -> }
        getGrandmaActor().loadAsync { _ -> }
    }

    override fun getWalkRunAnimations(): Set<String> {
        return super.getWalkRunAnimations().plus(WaterAnimations.anims).plus(
            setOf("run/run", "umbrella/start_left", "umbrella/end_left", "joy/joy_jump", "stretch")
        )
    }

    override fun getOnFinished() {
        super.getOnFinished()
        // On finish the pig is hidden and any raised umbrella is dropped, so neither lingers after
        // the scene.
        pig.isVisible = false
        if (umbrellaUp) hideUmbrella()
    }

    override fun isPlainWalkAnim(baseAnim: String): Boolean {
        // Any animation name containing "home" is never treated as a plain walk.
        if (baseAnim.contains("home")) {
            return false
        }
        return super.isPlainWalkAnim(baseAnim)
    }

    inner class StretchAction : ScriptCommand() {
        private val animName = "stretch"
        override fun describe(): String {
            return animName
        }

        override fun update2(deltaTime: Float) {
            waitTrack(0, deltaTime)
        }

        override fun execute() {
            actor.isVisible = true
            activityMixer.play(0, "stretch", false)
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Closing the umbrella starts with no blend from the current animation.
        if (next == "umbrella/end_left") {
            return 0f
        }
        return super.getTransitionDuration(cur, next)
    }

    override fun resolveTransition(cur: String, next: String): Array<String>? {
        // Leaving water goes to walking through walk/start; any other next animation gets no
        // transition.
        if (cur == "swimming/get_out_of_water") {
            if (next == "walk/0") {
                return arrayOf("walk/start")
            }
            return null
        }
        if (WaterAnimations.anims.contains(cur)) {
            if (next == "walk/0") {
                return arrayOf("walk/start")
            }
            return null
        }
        return super.resolveTransition(cur, next)
    }
}
