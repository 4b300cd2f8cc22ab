/*
 * Keeps one lazily loaded spine bowl actor for the arena. loadBowl creates and async-loads it once
 * and then reuses it. ensureBowl waits for the load, then re-adds the bowl at landscape node 2
 * with its "full_to_empty" track stopped, and posts a persistent "milk_bowl" effect. disposeBowl
 * detaches and disposes the bowl and stops that effect. Setting fullness seeks the track, so
 * ensureBowl's callback must have run first; before that, the lateinit track throws on access.
 */
package village

import events.EventBus
import geom.Vec2
import kotlin.math.max
import kotlin.math.min
import landscape.spine.SpineActor
import rs.lib.mp.spine.SpineTrackEntry

class MilkBowlPart(private val arena: VillageArena) {

    companion object {
        private val bowlSize = Vec2(43f, 55f)
        val bowlOffset = bowlSize.coords()[1] - 20f
    }

    private var bowl: SpineActor? = null
    private lateinit var fullToEmptyTrack: SpineTrackEntry
    var fullness: Float = 1f
        set(value) {
            if (field == value) return
            field = max(0f, min(1f, value))
            // Snap the track time to whole frames at 30 fps
            val fps = 30.0F
            // Track time lands on whole frames at 30 fps: fullness 0.37 gives 0.63 * 30 = 18.9,
            // which truncates to 18, so the track seeks to 0.6 s.
            val tt = ((1f - value) * 30).toInt() / fps
            fullToEmptyTrack.setTrackTime(tt)
        }

    var locked = false

    val isAttached: Boolean get() = bowl?.parent != null

    val isFilled: Boolean get() = fullness > 0f

    fun ensureBowl() {
        loadBowl {
            val bowl = it
            if (bowl.parent != null) {
                arena.container.removeChild(bowl)
            }

            bowl.spine.setDefaultMix(0f)
            fullToEmptyTrack = bowl.spine.setAnimation(0, "full_to_empty", false)
            fullToEmptyTrack.stop()

            // Fullness starts at 1, so the first serving hits the setter's early return and the
            // new track keeps its start time.
            fullness = 1f


            bowl.setWorldPositionXZ(arena.landscapeStore.getNode(2).position.offset(bowlSize))
            bowl.worldY = 2f
            bowl.setVisible(true)
            arena.container.addChild(bowl)

            arena.effects.post(EventBus.Event("milk_bowl", null, persistent = true))
        }
    }

    /** Loads the bowl ahead of its serving ([ensureBowl]). */
    fun prepare() {
        loadBowl()
    }

    fun disposeBowl() {
        bowl?.let {
            if (it.parent != null) {
                arena.container.removeChild(it)
            }
            it.dispose()
            bowl = null
            arena.effects.stop("milk_bowl")
        }
    }

    fun loadBowl(callback: ((SpineActor) -> Unit)? = null): SpineActor {
        bowl?.let { existing ->
            if (existing.isLoaded) {
                callback?.invoke(existing)
            }
            else {
                existing.loadedSignal.once {
                    if (callback != null) {
                        callback(existing)
                    }
                }
            }
            return existing
        }

        val b = SpineActor(arena.view)
        b.setName("bowl")
        b.assetFolder = "grandma"
        b.assetName = b.assetFolder
        b.assetNames = arrayOf(b.name + ".skel")
        b.animationOverride = "animation"
        b.setScale(0.78f)
        // The bowl is stored before loading, so calls made during the load reuse this actor and
        // queue on loadedSignal.
        bowl = b
        b.loadAsync {
            callback?.invoke(b)
        }
        return b
    }
}
