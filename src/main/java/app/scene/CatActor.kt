package app.scene

import actor.command.ScriptCommand
import animal.Animal
import animal.CatPose
import app.gesture.scroll.ActorView
import village.map.VillageLevel

/**
 * The village cat: an animal that walks, runs, sits and lies about its levels; its pose changes
 * play through CatChangePose.
 */
class CatActor(view: ActorView) : Animal(view) {
    init {
        name = "cat"
        assetName = "cat"
        assetFolder = "cat"
        assetNames = arrayOf("cat.skel")
        animationOverride = "walk/0"
        directionIndex = 2
        scale = 0.1f
        walkSpeed = 60f
        runSpeed = 400f
    }

    override fun createPose(pose: CatPose): ScriptCommand = CatChangePose(pose)

    /** Puts the cat on the level of [kind]. */
    fun setLocationKind(kind: VillageLevel.LocationKind) {
        levelId = kind
    }

    /** Loops [name] on the cat's base track, from its start. */
    fun startAnimation(name: String) {
        trackEntries[0] = spine.setAnimation(0, name, true)
        animationNames[0] = name
    }
}
