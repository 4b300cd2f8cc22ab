/*
 * Builds and places the skeletal-animation props and helper actors of a village scene, all drawn
 * from one grandpa.zip archive under the landscape's base path. The load* methods wrap a
 * SpineLoadTask whose finish handler forwards the loaded SpineObject only when the task succeeded
 * and was not cancelled. The add* methods take such an object, wrap it in a SpineActor, pick a
 * seasonal skin or visibility, and attach it at a numbered point from the arena's landscape store.
 * The get* methods cache one SpineActor per arena slot (extraActorA to extraActorE), so repeated
 * calls return the same actor and createSpine runs only on the first call.
 */
package village

import app.gesture.scroll.ActorView
import app.grandpa.GrandpaSnowmanScene
import geom.Vec2
import landscape.spine.SpineActor
import rs.core.event.SignalListener
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.spine.SpineAnimationData
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject

class VillageSpines(private val arena: VillageArena) {

    companion object {

    }

    /**
     * Each property below is a getter that reads through the arena on every access, so no
     * reference is held here and a swapped landscape or container is picked up on the next call.
     */
    private val stage: DisplayObjectContainer
        get() = arena.rootContainer

    private val grandpaZipPath: String
        get() = appContext.basePath + "/grandpa.zip"

    private val appContext: VillageLandscape
        get() = arena.landscapeView

    private val factory: ActorView
        get() = appContext.actorView

    /**
     * Every load* method shares this shape: on a cancelled or failed task onLoaded is never
     * called, so callers must not rely on the callback to learn about failure.
     */
    fun loadSnowman(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(appContext.renderer, appContext.assetManager, grandpaZipPath, "grandpa", arrayOf("snowman.skel"))
        task.setOnFinishCallbackFun {
            if (task.isCancelled || !task.isSuccess()) return@setOnFinishCallbackFun
            onLoaded(task.obj)
        }
        return task
    }

    fun loadLog(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(appContext.renderer, appContext.assetManager, grandpaZipPath, "grandpa", arrayOf("wood_log.skel"))
        task.setOnFinishCallbackFun {
            if (task.isCancelled || !task.isSuccess()) return@setOnFinishCallbackFun
            onLoaded(task.obj)
        }
        return task

    }

    fun loadTree(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(appContext.renderer, appContext.assetManager, grandpaZipPath, "grandpa", arrayOf("tree.skel"))
        task.setTexturePath("tree")
        task.setOnFinishCallbackFun {
            if (task.isCancelled || !task.isSuccess()) return@setOnFinishCallbackFun
            // requireNotNull throws if a successful task still reports no object, and the sound
            // events are registered before onLoaded so the receiver already sees them on the state
            // data.
            val data: SpineAnimationData = requireNotNull(task.obj).stateData
            // Each addEvent pairs an animation name with a fixed position and the "snd" tag; the
            // two mega variants get six entries each, added at once with no duplicate check.
            data.addEvent("kick_apple_tree", 57, "snd")
            data.addEvent("shake_apple_tree", 63, "snd")
            data.addEvent("shake_apple_tree_mega", 70, "snd")
            data.addEvent("shake_apple_tree_mega", 80, "snd")
            data.addEvent("shake_apple_tree_mega", 90, "snd")
            data.addEvent("shake_apple_tree_mega", 100, "snd")
            data.addEvent("shake_apple_tree_mega", 112, "snd")
            data.addEvent("shake_apple_tree_mega", 117, "snd")
            data.addEvent("shake_apple_tree_mega2", 69, "snd")
            data.addEvent("shake_apple_tree_mega2", 79, "snd")
            data.addEvent("shake_apple_tree_mega2", 89, "snd")
            data.addEvent("shake_apple_tree_mega2", 99, "snd")
            data.addEvent("shake_apple_tree_mega2", 111, "snd")
            data.addEvent("shake_apple_tree_mega2", 116, "snd")
            onLoaded(task.obj)
        }
        return task
    }

    fun loadTreeAdd(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(appContext.renderer, appContext.assetManager, grandpaZipPath, "grandpa", arrayOf("tree_add.skel"))
        // Uses the same "tree" texture path as loadTree, so both skeletons read from one texture
        // set.
        task.setTexturePath("tree")
        task.setOnFinishCallbackFun {
            if (task.isCancelled || !task.isSuccess()) return@setOnFinishCallbackFun
            onLoaded(task.obj)
        }
        return task
    }

    fun loadWell(onLoaded: (SpineObject?) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(appContext.renderer, appContext.assetManager, grandpaZipPath, "grandpa", arrayOf("well.skel"))
        task.setOnFinishCallbackFun {
            if (task.isCancelled || !task.isSuccess()) return@setOnFinishCallbackFun
            onLoaded(task.obj)
        }
        return task

    }

    /**
     * Returns the cached actor from extraActorC when present; onLoaded runs at once if it is
     * loaded, otherwise through the block handed to loadedSignal, and only that deferred branch
     * also sets a 0.25 mix and the "empty" animation on track 0.
     */
    fun getGrandma(onLoaded: ((SpineActor) -> Unit)?): SpineActor {
        val existing = arena.extraActorC
        if (existing != null) {
            if (existing.isLoaded) {
                onLoaded?.invoke(existing)
            } else {
                existing.loadedSignal.t {
                    it.spine.setDefaultMix(0.25f)
                    it.spine.setAnimation(0, "empty", false)
                    onLoaded?.invoke(existing)
                }
            }
            return existing
        } else {
            // First call: the new actor is stored in extraActorC before loading ends, so a second
            // call while loading takes the cached branch instead of creating a duplicate.
            val newActor = createSpine("grandma", "bucket", "grandma", "empty", 1f) {
                onLoaded?.invoke(it)
            }
            arena.extraActorC = newActor
            return newActor
        }
    }

    /**
     * Same cache pattern on extraActorB; when the actor is new, createSpine is called without the
     * onLoaded argument.
     */
    fun getGrandpa(onLoaded: ((SpineActor) -> Unit)? = null): SpineActor {
        val existing = arena.extraActorB
        return if (existing != null) {
            if (existing.isLoaded) {
                onLoaded?.invoke(existing)
            } else {
                existing.loadedSignal.t {
                    onLoaded?.invoke(existing)
                }
            }
            existing
        } else {
            val newActor = createSpine("grandpa", "sosiska", "grandpa", "animation", 0.78124994f)
            arena.extraActorB = newActor
            newActor
        }
    }

    /**
     * Cache slot extraActorA, same flow as getGrandpa.
     */
    fun getStick(onLoaded: ((SpineActor) -> Unit)? = null): SpineActor {
        val existing = arena.extraActorA
        return if (existing != null) {
            if (existing.isLoaded) {
                onLoaded?.invoke(existing)
            } else {
                existing.loadedSignal.t {
                    onLoaded?.invoke(existing)
                }
            }
            existing
        } else {
            val newActor = createSpine("grandpa", "stick", "grandpa", "animation", 0.78124994f)
            arena.extraActorA = newActor
            newActor
        }
    }

    /**
     * Cache slot extraActorE, same flow as getGrandpa.
     */
    fun getWater(onLoaded: ((SpineActor) -> Unit)? = null): SpineActor {
        val existing = arena.extraActorE
        return if (existing != null) {
            if (existing.isLoaded) {
                onLoaded?.invoke(existing)
            } else {
                existing.loadedSignal.t {
                    onLoaded?.invoke(existing)
                }
            }
            existing
        } else {
            val newActor = createSpine("grandpa", "water_pluh", "grandpa", "animation", 0.78124994f)
            arena.extraActorE = newActor
            newActor
        }
    }

    /**
     * Cache slot extraActorD, same flow as getGrandpa but with a smaller scale.
     */
    fun getWaterSplash(onLoaded: ((SpineActor) -> Unit)? = null): SpineActor {
        val existing = arena.extraActorD
        return if (existing != null) {
            if (existing.isLoaded) {
                onLoaded?.invoke(existing)
            } else {
                existing.loadedSignal.t {
                    onLoaded?.invoke(existing)
                }
            }
            existing
        } else {
            val newActor = createSpine("grandpa", "water_splash", "grandpa", "animation", 0.23437499f)
            arena.extraActorD = newActor
            newActor
        }
    }

    fun addSnowman(spineObject: SpineObject?) {
        // A null object, as from a failed load, returns without adding anything.
        spineObject ?: return
        // Offsets landscape point 8 by (90, -80); if point 8 is at (100, 200), p is (190, 120),
        // giving worldX 190 and worldZ 121.
        val p = arena.landscapeStore.getPoint(8).position.add(Vec2(90f, -80f))
        val actor = SpineActor(factory, spineObject).apply {
            name = "snowman_spn"
            animationOverride = "idle"
            scale = 0.78124994f
            directionIndex = 1
            worldX = p.x
            worldY = 0f
            worldZ = p.y + 1f
            updateBounds()
        }
        stage.addChild(actor)
        // Visible only when the current season string equals "winter"; the actor is still added in
        // other seasons, just hidden.
        actor.isVisible = appContext.context.info.season.current() == "winter"
        // A zero default mix makes animation switches instant rather than blended.
        spineObject.setDefaultMix(0f)
        spineObject.setPlaying(true)
        val s = GrandpaSnowmanScene
        // The snowman scene's blink and head turn are started only after playback has been
        // switched on.
        s.blink(spineObject)
        s.turnHead(spineObject)
    }

    fun addStump(stumpObj: SpineObject) {
        // The season string is used directly as the skin name, so the skeleton needs a skin with
        // exactly that name.
        val skin = appContext.context.info.season.current()
        stumpObj.skeleton.setSkin(skin)
        // Resetting to the setup pose after setSkin makes the new skin's attachments take effect
        // before the looping animation starts.
        stumpObj.skeleton.setToSetupPose()
        stumpObj.state.setAnimation(0, "animation", true)
        val p = arena.landscapeStore.getPoint(35).position
        val stumpActor = SpineActor(factory, stumpObj)
        stumpActor.animationOverride = "animation"
        stumpActor.name = "stump_spn"
        stumpActor.scale = 0.78124994f
        stumpActor.worldX = p.x
        stumpActor.worldY = 0f
        stumpActor.worldZ = p.y
        stumpActor.updateBounds()
        this.stage.addChild(stumpActor)
    }

    /**
     * Returns the actor so the caller can keep driving the tree later; it sits at landscape point
     * 8 with worldZ equal to p.y.
     */
    fun addTree(treeObj: SpineObject): SpineActor {
        val p = arena.landscapeStore.getPoint(8).position
        val skin = appContext.context.info.season.current()
        treeObj.skeleton.setSkin(skin)
        val treeActor = SpineActor(factory, treeObj).also {
            it.name = "tree_spn"
            it.animationOverride = "idle"
            it.scale = 0.78124994f
            it.worldX = p.x
            it.worldZ = p.y
            it.updateBounds()
            stage.addChild(it)
        }
        treeObj.setDefaultMix(0.25f)
        treeObj.setPlaying(true)
        // The setup pose is applied after setPlaying and before the tracks are set, so both tracks
        // start from a clean pose.
        treeObj.skeleton.setToSetupPose()
        // The shadow attachment is tinted with the arena background colour.
        treeObj.setAttachmentColor("tree_shadow", arena.backgroundColor)
        treeObj.state.setAnimation(0, "idle", true)
        // The storm loop runs on track 1 at alpha 0, layered over idle but without visible effect
        // until its alpha is raised.
        treeObj.state.setAnimation(1, "idle_storm", true).setAlpha(0f)
        return treeActor
    }

    fun addTreeAddOverlay(spineObject: SpineObject) {
        val p = arena.landscapeStore.getPoint(8).position
        val actor = SpineActor(factory, spineObject).also {
            it.name = "tree_add_spn"
            it.animationOverride = "storm_leaf"
            it.scale = 0.78124994f
            it.worldX = p.x
            it.worldY = 0f
            // worldZ is p.y + 1 at the same point 8 as the tree, one unit past the tree's p.y.
            it.worldZ = p.y + 1f
            it.updateBounds()
        }
        this.stage.addChild(actor)
        val skin = appContext.context.info.season.current()
        // Shown only for the "autumn" and "winter" season strings.
        actor.isVisible = listOf("autumn", "winter").contains(skin)
        spineObject.setDefaultMix(0f)
        spineObject.setPlaying(true)
        // Culling is switched off for this object.
        spineObject.setUseCulling(false)
    }

    fun addWell(wellObj: SpineObject) {
        val skin = appContext.context.info.season.current()
        wellObj.skeleton.setSkin(skin)
        wellObj.skeleton.setToSetupPose()
        wellObj.setSlotColorTransform("well", floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
        val p = arena.landscapeStore.getPoint(33).position
        val wellActor = SpineActor(factory, wellObj).also {
            it.name = "well_spn"
            it.animationOverride = "animation"
            it.scale = 0.78124994f
            it.worldX = p.x
            it.worldY = 0f
            // worldZ is offset by 2 from landscape point 33.
            it.worldZ = p.y + 2f
            it.updateBounds()
        }
        this.stage.addChild(wellActor)
    }

    fun loadDoor(onLoaded: (SpineObject) -> Unit): SpineLoadTask {
        val task = SpineLoadTask(appContext.renderer, appContext.assetManager, grandpaZipPath, "grandpa", arrayOf("door.skel"))
        // Same success and cancel guard as the other loaders, but registered through
        // onFinishSignal, and checkNotNull throws if a successful task has no object.
        task.onFinishSignal.u(object : SignalListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                if (task.isCancelled || !task.isSuccess()) return
                onLoaded(checkNotNull(task.obj))
            }
        })
        return task
    }

    /**
     * Creates an empty SpineActor that loads its own skeleton "<skeletonName>.skel" from fileName
     * and atlasName, and returns it at once, before loading finishes.
     */
    fun createSpine(fileName: String, skeletonName: String, atlasName: String, defAnimation: String, scale: Float, onLoaded: (SpineActor) -> Unit = {}): SpineActor {
        val actor = SpineActor(factory).apply {
            // The actor starts hidden; nothing in this method makes it visible again.
            isVisible = false
            name = skeletonName
            assetName = fileName
            assetFolder = atlasName
            assetNames = arrayOf("$skeletonName.skel")
            animationOverride = defAnimation
            this.scale = scale
            loadAsync { _ ->
                // skip attaching once the arena is disposed
                if (!arena.disposed) {
                    // onLoaded runs before the actor is added to the root container, so the
                    // callback can prepare it before it is attached.
                    onLoaded(this)
                    arena.rootContainer.addChild(this)
                }
            }
        }
        return actor
    }
}
