/*
 * Sets the cat's spine assets, scale and walking and running speeds when it is made. It keeps the
 * clock times of the cat's recent doings for the scenes that read them. Milk, yawn and fish times
 * change only through their record methods, while lastTreeMillis can be set directly. A pose
 * change becomes a CatChangePose command.
 */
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

    /** When the cat last drank milk, yawned, went fishing and was up the tree, in ms of the clock. */
    var lastMilkMillis = 0L
        private set
    var lastYawnMillis = 0L
        private set
    var lastFishMillis = 0L
        private set
    var lastTreeMillis = 0L

    fun recordMilkTime(time: Long) {
        lastMilkMillis = time
    }

    fun recordYawnTime(time: Long) {
        lastYawnMillis = time
    }

    fun recordFishTime(time: Long) {
        lastFishMillis = time
    }

    override fun createPose(pose: CatPose): ScriptCommand = CatChangePose(pose)

    /** What one waiting on the cat waits for: that it has come to the activity it was going to. */
    fun waitHandle(): () -> Boolean = { goingActivity == null }

    /** Puts the cat on the level of [kind]. */
    fun setLocationKind(kind: VillageLevel.LocationKind) {
        // The kind is written straight into levelId.
        levelId = kind
    }

    /** Loops [name] on the cat's base track, from its start. */
    fun startAnimation(name: String) {
        // The new track entry and name go into slot 0, so trackEntries and animationNames stay in
        // step with what spine plays.
        trackEntries[0] = spine.setAnimation(0, name, true)
        animationNames[0] = name
    }
}
