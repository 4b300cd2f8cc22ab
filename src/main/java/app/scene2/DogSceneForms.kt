/*
 * Each wrapper reads or writes exactly one member, with no logic of its own. For example,
 * getSpotMap() is getVillage().getSpots(), which is the village's landscapeStore. Only Int.and
 * converts a value: it reads the Int's bits as unsigned first, so -1 and 0xFFu gives 255u. The
 * pose property forwards to the dog itself.
 */
package app.scene2

import actor.command.MoveAction
import actor.command.PlayAnimationAction
import animal.Animal
import animal.CatPose
import app.dog.Dog
import app.dog.DogBase
import app.level.Level
import geom.Vec2
import landscape.spine.SpineActor
import navigation.NavNode
import navigation.Navigator
import script.ActivityEvent
import village.LandscapeScript
import village.ScriptTarget
import village.SpineAnimator
import village.VillageArena
import village.map.VillageLevelMap

// The dog scenes' members, under the names the scenes call them.

/** The bits of this value that are set in [other] too, as unsigned flags. */
infix fun Int.and(other: UInt): UInt = toUInt() and other

/** The village the scene plays in ([VillageSceneScript.villageLandscape]). */
fun VillageSceneScript.getVillage(): VillageArena = villageLandscape

/** The village the animal lives in ([Animal.villageLandscape]). */
fun Animal.getVillage(): VillageArena = villageLandscape

/** The village's walk graph, whose nodes are the scenes' spots ([VillageArena.landscapeStore]). */
fun VillageArena.getSpots(): Navigator = landscapeStore

/** The levels of the village ([VillageSceneScript.worldModel]). */
fun VillageSceneScript.getLevels(): VillageLevelMap = worldModel

/** The spots of the village ([getSpots]). */
fun DogFeedActivity.getSpotMap(): Navigator = getVillage().getSpots()

/** The level the animal is on ([Animal.levelId]). */
fun Animal.getTerrain(): Level.LevelId = levelId

/** The depth (world z) of the level's ground ([Level.getScale]). */
fun Level.getGroundZ(): Float = getScale()

/**
 * Read through getSpotZ on every access; nothing is cached.
 */
val DogFeedActivity.spotZ: Float
    get() = getSpotZ()

/**
 * Read through getFeedX on every access.
 */
val DogFeedActivity.feedX: Float
    get() = getFeedX()

/**
 * Assignment form of the activity's scale, such as the 120 that DogRoadActivity sets in its init.
 */
fun DogFeedActivity.setScale(value: Float) {
    scale = value
}

/**
 * Plain setters for the target's isExact, z and zOffset, for scene code written as calls.
 */
fun ScriptTarget.setExact(value: Boolean) {
    isExact = value
}

fun ScriptTarget.setZ(value: Float) {
    z = value
}

fun ScriptTarget.setZOffset(value: Float) {
    zOffset = value
}

/**
 * Replaces the move's offset with the given vector.
 */
fun MoveAction.setOffset(value: Vec2) {
    offset = value
}

/**
 * Only one frame callback is kept: each call overwrites onFrame.
 */
fun PlayAnimationAction.setOnFrame(callback: () -> Unit) {
    onFrame = callback
}

/** What plays the script's animations ([LandscapeScript.activityMixer]). */
fun LandscapeScript.getAnimator(): SpineAnimator = activityMixer

/** Lets [actor] go from this one ([SpineActor.detachActor]): it moves on its own again, after it. */
fun SpineActor.followActor(actor: SpineActor) = detachActor(actor)

/** The dog's pose ([app.dog.Dog.pose]). */
var DogBase.pose: CatPose
    get() = dog.pose
    set(value) {
        // Writing the pose goes straight to the dog, so the script keeps no copy of its own.
        dog.pose = value
    }

/** The dog the script runs ([DogBase.dog]). */
fun DogBase.getDog(): Dog = dog

/** The script the actor runs ([SpineActor.script]). */
fun SpineActor.getCurrentScript(): ActivityEvent? = script
