/*
 * Creates the spine house door in the village arena and drives its animations, sounds and the
 * house door's open flag. The constructor applies a culture skin and wraps the skeleton in a
 * SpineActor placed at the house. It then adds the actor to the arena and subscribes to motion and
 * culture-change signals. Completed motion leads to updateDoorState, which plays animations
 * through playAnimation; their spine events flow into dispatchSpineEvent.
 * unsubscribeCultureChanges detaches the culture subscription.
 */
package village2

import app.gesture.scroll.ActorView
import collection.RandomIndex
import landscape.context.CultureController
import landscape.spine.SpineActor
import rs.core.log
import rs.core.severe
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import village.VillageLandscape

class DoorController(obj: SpineObject, private val view: ActorView) {
    private val spine = obj
    private val landscape = view.landscape as VillageLandscape
    private val arena get() = landscape.arena
    private val effects = arena.effects
    private val houseDoor get() = landscape.house.houseDoor

    private val actor: SpineActor

    init {
        applySkin(spine)
        // A zero default mix makes animation switches cut over instead of blending.
        spine.defaultMix = 0f
        val actor = SpineActor(view, spine)
        actor.name = "door_spn"
        actor.animationOverride = "idle"
        actor.zOrderUpdateEnabled = true
        actor.scale = 1.046875f
        actor.worldX = -3f
        actor.worldY = 0f
        actor.worldZ = VillageLandscape.HOUSE_X

        this.actor = actor

        actor.updateBounds()

        actor.onMotion.add(::onMotion)
        log("actor.onMotion=${actor.onMotion}")
        arena.actorContainer.addChild(actor)

        landscape.context.culture.changedSignal.add(::onCultureChange)
    }

    /**
     * Acts only on index 5; the event name picks the action, e.g. "close_end" clears the open
     * flag, and unknown names do nothing.
     */
    private fun dispatchSpineEvent(trackIndex: Int, type: String) {
        if (trackIndex != 5) return
        when (type) {
            animationNames[0] -> playOpenSound()
            animationNames[1] -> onOpenEnd()
            animationNames[2] -> playCloseSound()
            animationNames[3] -> markDoorClosed()
            animationNames[4] -> playKnockSound()
            animationNames[5] -> playSlamSound()
        }
    }

    private fun applySkin(spine: SpineObject) {
        // Any culture other than WEST gets the russian skin.
        if (landscape.context.culture.culture == CultureController.Culture.WEST) {
            spine.skeleton.setSkin("american")
        } else {
            spine.skeleton.setSkin("russian")
        }
    }

    private fun onMotion(e: MotionEvent) {
        if (e.isComplete) {
            // Goes through the arena's registered doorController rather than this instance.
            arena.doorController.updateDoorState()
        }
    }

    /**
     * This array and the two RandomIndex fields are initialized after the init block, so nothing
     * called from init may use them.
     */
    private val animationNames = arrayOf(
        "open_start",
        "open_end",
        "close_start",
        "close_end",
        "knock",
        "slam"
    )

    /**
     * The skin is chosen from the landscape context's current culture, not from c.
     */
    private fun onCultureChange(c: CultureController) {
        applySkin(spine)
    }

    private fun markDoorClosed() {
        houseDoor.setOpen(false)
    }

    private fun onOpenEnd() {
    }

    private val openRandom = RandomIndex(2)
    private val closeRandom = RandomIndex(2)

    private fun playCloseSound() {
        val num = 1 + closeRandom.next(5)
        arena.spineWorld.play("village/door_close_${num}.ogg", .05f, 0f)
    }

    private fun playOpenSound() {
        // Pairs with markDoorClosed, which sets the open flag back to false.
        houseDoor.setOpen(true)
        val num = 1 + openRandom.next(5)
        arena.spineWorld.play("village/door_open_${num}.ogg", .05f, 0f)
    }

    private fun playKnockSound() {
        arena.spineWorld.play("village/knock.ogg", .3f, 0f)
    }

    private fun playSlamSound() {
        arena.spineWorld.play("village/slam.ogg", .3f, 0f)
    }

    fun unsubscribeCultureChanges() {
        landscape.context.culture.changedSignal.remove(::onCultureChange)
    }

    val door get() = this.actor
    fun hasAnimation(animationName: String): Boolean {
        return spine.state.hasAnimation(animationName)
    }

    /**
     * True when track 0 is empty or unnamed; otherwise only when "idle" is current and finished.
     */
    val isIdleComplete: Boolean
        get() {
            val animation = spine.state.getCurrent(0) ?: return true
            val name = animation.animationName ?: return true
            return name == "idle" && animation.isComplete
        }

    /**
     * Sitting grandpa toggles between stopped and idle; if he is neither sitting nor standing, the
     * door sequence plays; if standing, nothing happens.
     */
    fun updateDoorState() {
        if (arena.grandpa.isSitting) {
            if (arena.grandpa.isIdle) {
                arena.grandpa.stop()
            } else {
                arena.grandpa.playIdle()
            }
        } else if (!arena.grandpa.isStanding) {
            // All five calls target track 0 in turn, each applied at once, so idle is the last one
            // set.
            playAnimation("open_full", 1f, false)
            playAnimation("idle_full", 1f, true)
            playAnimation("idle_full", 1f, true)
            playAnimation("close_full", 1f, true)
            playAnimation("idle", 1f, true)
        }
    }

    /**
     * Sets animName on track 0 at time scale s and routes its events to dispatchSpineEvent. It
     * returns null after logging when the skeleton lacks that animation.
     */
    fun playAnimation(animName: String, s: Float, loop: Boolean = false): SpineTrackEntry? {
        val self = this
        val entry = spine.setAnimation(0, animName, false, loop)
        if (entry.isNull) {
            severe("===${self.actor.name}: No such animation \"$animName\" track:0")
            return null
        }
        entry.timeScale = s
        attachEventListener(loop, entry) { trackIndex, type -> dispatchSpineEvent(trackIndex, type) }
        spine.update(0f)
        return entry
    }

    // Non-looping entries notify the handler once up front, then only forward event codes 3 and 5
    private fun attachEventListener(
        loop: Boolean,
        entry: SpineTrackEntry,
        handler: (trackIndex: Int, type: String) -> Unit
    ) {
        if (loop) {
            entry.setListener { state, i, e, name -> forwardCueEvents(handler, state, i, e, name) }
        } else {
            // dispatchSpineEvent drops this index-0 call, since it acts on index 5 only.
            handler(0, "")
            entry.setListener { state, i, e, name -> forwardFinalEvents(handler, state, i, e, name) }
        }
    }

    private fun forwardCueEvents(
        handler: (trackIndex: Int, type: String) -> Unit,
        state: SpineAnimationState,
        i: Int,
        entry: SpineTrackEntry,
        name: String
    ) {
        // Indexes 0 and 3 pass through here but are then dropped by dispatchSpineEvent.
        if (i == 0 || i == 3 || i == 5) handler(i, name)
    }

    private fun forwardFinalEvents(
        handler: (trackIndex: Int, type: String) -> Unit,
        state: SpineAnimationState,
        i: Int,
        entry: SpineTrackEntry,
        name: String
    ) {
        if (i == 3 || i == 5) handler(i, name)
    }

    companion object
}
