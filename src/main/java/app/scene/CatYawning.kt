package app.scene

import actor.command.DelayCommand
import app.landscape.grandma.GrandmaActor
import app.scene2.CatPetting
import events.EventBus.Event
import events.EventBus.EventListener
import geom.Vec2
import time.StringUtils
import village.ScriptSpineActor

/**
 * Cat script that yawns in profile and asks other actors for an interaction
 * through the event bus.
 */
class CatYawning : CatBase(), EventListener {
    private var interactionResult: Int = 0
    private var interactionActivity: ScriptSpineActor? = null

    companion object {
        /**
         * Base offset of the cat inside the host skeleton's "cat" slot.
         */
        private val slotOffset = Vec2(135f, 90f)

        /**
         * Offset constant exposed through the companion.
         */
        val defaultOffset = Vec2(270f, 0f)

        /** Offset of the cat in the host skeleton's "cat" slot. */
        fun skeletonOffset(): Vec2 = slotOffset
    }

    private fun requestInteraction(): Boolean {
        // Cleared before dispatch so an earlier response cannot be reused.
        interactionResult = 0
        val event = Event("interaction_request", this, flags)
        eventBus.dispatch(event)
        if (this.interactionResult == 1) {
            interaction = CatPetting(this, checkNotNull(interactionActivity))
        }
        // True also when an interaction was already set before this call.
        return interaction != null
    }

    /**
     * Queues a random pause of 2 to 9 whole seconds.
     */
    private fun scheduleYawn() {
        // nextLong's upper bound is exclusive, so 2..9 seconds, e.g. 5 -> 5000 ms.
        val delay = (random.nextLong(2, 10)) * 1000L
        addCommand(DelayCommand(delay))
    }

    private val skeletonHost: GrandmaActor
        get() = gameContext.grandma

    val isHidden: Boolean get() {
        val sc = spine

        return !sc.isVisible
    }

    fun handleInteractionEvent(event: Event) {
        // The response fields are written here and read in requestInteraction, so this handler
        // must run on the stage's thread.
        landscapeView.getThreadController().checkThread()

        if (event.name == "interaction_response") {
            interactionResult = event.code
            interactionActivity = event.activity
        }
    }

    override fun onInteractionIncomplete() {
        if (this.interacting) {
            stopInteraction()
        }
    }

    override fun onEnter() {
        // After 60 s of elapsed time an ongoing interaction is stopped instead of a new one being
        // requested.
        if (elapsedSeconds >= 60f) {
            if (this.interacting) {
                stopInteraction()
                return
            }
        } else {
            val attemptedInteraction = requestInteraction()

            if (!attemptedInteraction) {
                playAnimation("idle/yawns_in_profile")
                scheduleYawn()
                return
            }
        }
    }

    override fun onFinish() {
        gameContext.cat.recordYawnTime(StringUtils.now())
    }

    override fun onExit() {
        eventBus.unregister("interaction_response", this)
    }

    override fun onEvent(event: Any?) {
        handleInteractionEvent(event as Event)
    }

    /**
     * Registers for interaction responses on the task queue.
     */
    override fun onSetup() {
        eventBus.register("interaction_response", this)
    }

    /**
     * Attaches the cat skeleton to the "cat" slot of Grandma's skeleton and
     * hides the standalone cat.
     */
    fun attachToSkeleton() {
        // Converts offsets into the host skeleton's scale, e.g. 1.0 / 2.0 gives 0.5.
        val scaleRatio = spine.screenScale / skeletonHost.screenScale
        val offset = slotOffset
        // The fixed extra 10 and 28 are added before scaling, so with ratio 0.5 the offset is
        // (72.5, 59).
        val off = Vec2(
            x = (offset.values[0] + 10f) * scaleRatio,
            y = (offset.values[1] + 28f) * scaleRatio,
        )
        skeletonHost.spine.attachSkeletonToSlot(
            "cat",
            "cat",
            0f,
            -scaleRatio,
            0f,
            0f,
            0f,
            off.values[0],
            off.values[1],
            0f,
            true,
            spine.spine,
        )
        // The standalone cat is hidden so it is not drawn twice while attached.
        spine.isVisible = false
    }

    /**
     * Reverses the skeleton attachment effect, making the cat visible again.
     */
    fun detachFromSkeleton() {
        skeletonHost.spine.removeSkeletonFromSlot("cat")
        spine.isVisible = true
    }
}
