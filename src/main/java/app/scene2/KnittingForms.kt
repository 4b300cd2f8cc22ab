/*
 * Gives the knitting scenes their names for members of scripts, levels, the walk graph and
 * targets. loopAnim and playAnim both queue through addPlayAnimation, so the names differ but the
 * effect is the same. layer and spotId both read the target's nodeId, and only layer can write it.
 * The two y properties are different members: on a level, y is the ground's depth and read-only;
 * on a target, it is the writable depth offset.
 */
package app.scene2

import app.scene.CatActor
import app.scene.CatBase
import landscape.spine.SpineActor
import navigation.NavNode
import navigation.Navigator
import script.ActivityEvent
import village.LandscapeScript
import village.ScriptTarget
import village.map.VillageLevel
import village.map.VillageLevelMap

/** Queues one cycle of the loop clip [name]; the pair thinks again once it has played. */
fun LandscapeScript.loopAnim(name: String) = addPlayAnimation(name)

/** Queues playing [name] once. */
fun LandscapeScript.playAnim(name: String) = addPlayAnimation(name)

/** The actor's name, which it must have. */
fun SpineActor.requireName(): String = checkNotNull(name)

/** The cat the script moves. */
val CatBase.character: CatActor
    get() = spine as CatActor

/** Runs [script] as a sub-script, after what is queued ([LandscapeScript.runScript]). */
fun LandscapeScript.runAction(script: ActivityEvent) = runScript(script)

/** The village's levels ([LandscapeScript.spineConfig]). */
val LandscapeScript.locations: VillageLevelMap
    get() = spineConfig

/** The level of [kind]. */
fun VillageLevelMap.getLocation(kind: VillageLevel.LocationKind): VillageLevel = getVillageLevel(kind)

/** The depth of the level's ground ([VillageLevel.getScale]). */
val VillageLevel.y: Float
    get() = getScale()

/** The village's walk graph ([VillageSceneScript.physics]). */
val VillageSceneScript.layout: Navigator
    get() = physics

/** The walk graph's node [id]. */
fun Navigator.getSpot(id: Int): NavNode = spot(id)

/** The walk graph node of the target ([ScriptTarget.nodeId]). */
var ScriptTarget.layer: Int
    get() = nodeId
    set(value) {
        // Writing layer puts the target on another walk graph node, exactly like setting nodeId.
        nodeId = value
    }

/** The walk graph node of the target ([ScriptTarget.nodeId]). */
val ScriptTarget.spotId: Int
    get() = nodeId

/** The target's depth offset from its node ([ScriptTarget.zOffset]). */
var ScriptTarget.y: Float
    get() = zOffset
    set(value) {
        // Writes zOffset, so the target keeps its node and shifts in depth from it.
        zOffset = value
    }

/** Whether actors may choose the target ([ScriptTarget.enabled]). */
var ScriptTarget.isVisible: Boolean
    get() = enabled
    set(value) {
        // Writes enabled; false stops actors from choosing the target, and no other state changes
        // here.
        enabled = value
    }
