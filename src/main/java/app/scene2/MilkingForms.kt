/*
 * Names for script, actor, sound and target members, as the milking scenes call them. Most forward
 * a single call. getCow casts with as, so a behavior whose actor is not a Cow throws
 * ClassCastException. setPriority passes its number to setSpeed unchanged, and setRange passes its
 * node to setLocationIndex.
 */
package app.scene2

import actor.command.PlayAnimationAction
import actor.command.ScriptCommand
import app.pasture.Cow
import app.pasture.CowBehavior
import landscape.spine.AnimationParams
import landscape.spine.SpineActor
import navigation.Navigator
import rs.lib.mp.spine.SpineTrackEntry
import script.ActivityEvent
import village.BaseTarget
import village.LandscapeScript
import village.ScriptSoundPlayer
import village.SpineAnimator
import village.VillageArena

/** The actor the script moves ([LandscapeScript.spine]). */
fun LandscapeScript.getScriptActor(): SpineActor = spine

/** Runs [script] as a sub-script, after what is queued ([LandscapeScript.runScript]). */
fun LandscapeScript.sendCommand(script: ActivityEvent) = runScript(script)

/** The script the command runs in ([ScriptCommand.scene]). */
val ScriptCommand.actor: LandscapeScript
    get() = scene

/** The script's animation mixer ([LandscapeScript.activityMixer]). */
fun LandscapeScript.getAnimationController(): SpineAnimator = activityMixer

/** The script's sounds ([LandscapeScript.soundPlayer]). */
fun LandscapeScript.getSoundController(): ScriptSoundPlayer = soundPlayer

/** Plays [params] on the track [trackIndex] ([SpineAnimator.playAnimation]). */
fun SpineAnimator.start(trackIndex: Int, params: AnimationParams): SpineTrackEntry? = playAnimation(trackIndex, params)

/** A channel of the sound at [path] ([ScriptSoundPlayer.createSound]). */
fun ScriptSoundPlayer.loadSound(path: String) = createSound(path)

/** Holds the actor for a scene ([SpineActor.holdForRelease]), or lets it go ([SpineActor.releasePending]). */
fun SpineActor.setBusy(busy: Boolean) {
    // true holds the actor with an empty release block, so nothing extra runs when the hold is let
    // go. false releases whatever is pending.
    if (busy) holdForRelease {} else releasePending()
}

/** Loops [name] on the base track at once. */
fun SpineActor.playAnimation(name: String) {
    // Replaces track 0 at once and loops, like setAnimation in the petting wrappers.
    spine.setAnimation(0, name, true)
}



/** Gets the named events of the animation ([PlayAnimationAction.onEvent]). */
fun PlayAnimationAction.setOnEvent(listener: (String) -> Unit) {
    // This is an assignment, so a second listener replaces the first. Events arrive by name.
    onEvent = listener
}

/** The cow the script moves. */
fun CowBehavior.getCow(): Cow = actor as Cow

/** The village's walk graph ([VillageArena.landscapeStore]). */
fun VillageArena.getWalkMap(): Navigator = landscapeStore

/** How the actor goes there: 1 walks, 2 runs ([BaseTarget.setSpeed]). */
fun BaseTarget.setPriority(value: Int) = setSpeed(value)

/** Whether the actor goes there whatever it is doing ([BaseTarget.setForced]). */
fun BaseTarget.setInterruptible(value: Boolean) = setForced(value)

/** Puts the target on the walk graph's node [nodeId] ([BaseTarget.setLocationIndex]). */
fun BaseTarget.setRange(nodeId: Int) = setLocationIndex(nodeId)
