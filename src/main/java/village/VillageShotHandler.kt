/*
 * Stages village actors for scripted shots and seasonal tracks, all through the shared arena.
 * playShot freezes actors in fixed poses: it sets a non-looping animation, stops it and seeks to a
 * set time. playTrack instead queues live tasks on the actors. Actor setup runs inside whenReady
 * callbacks, so each actor is configured only once the arena reports it ready. The
 * villageLandscape and world getters re-read the arena on every access.
 */
package village

import animation.BitUtils
import app.dog.IdleTask
import app.dog.StageTask
import app.dog.WalkTask
import app.grandpa.GrandpaFishingScene
import app.grandpa.GrandpaSkatingScene
import app.grandpa.GrandpaSki
import app.grandpa.GrandpaWorkoutScene
import app.horse.SleighScene
import app.landscape.grandma.GrandmaBenchScript
import app.pasture.GrandmaCowActor
import app.scene.BusyTask
import app.scene.VillagerTask
import core.GlobalFlags
import costume.CostumeSlots
import geom.Vec2
import color.ColorTransformUtils
import navigation.Navigator as LandscapeStore
import landscape.spine.SpineActor
import rs.core.task.DelayTask
import rs.core.task.TaskEvent

/**
 * Holds no state of its own; every actor, landscape and navigator it touches comes from arena.
 */
class VillageShotHandler(private val arena: VillageArena) {
    /**
     * Queues the task on the actor passed in, whereas the other task starters go through the
     * arena's actor wrappers.
     */
    private fun queueOnStage(actor: SpineActor) {
        actor.addTask(StageTask())
    }

    /**
     * Sets the screenshot flag first, so that flag stays set even if the null check below then
     * throws.
     */
    private fun playNewYearShot() {
        GlobalFlags.isScreenshotMode = true
        val spot = checkNotNull(arena.snowmanSpine)

        // Attaches the snowman spine only while it has no parent, so repeated calls do not add it
        // again.
        if (spot.parent == null) {
            arena.spineTasks.addChild(arena.snowmanSpine)
        }

        villageLandscape.context.lighting.level.setValue(0.25)
        villageLandscape.context.tint.setValue(0x6C798A)

        val cam = villageLandscape.model().camera()

        // The pivot sits at 68% of the camera width and 100 model-scaled units above the bottom.
        // For example, a width of 1000, height of 800 and scale of 2 give a pivot of (680, 600).
        // Pivot and zoom are set before refresh and commit, so those calls see the new values.
        cam.pivot = Vec2(cam.width() * 0.68f, cam.height() - 100 * villageLandscape.model().scale())
        cam.zoom = 60f
        cam.refresh()
        cam.commit()

        arena.tree.setVisible(false)

        spot.setPlaying(false)

        // The cast throws if the parent is not a SpineActor, and checkNotNull throws if there is
        // no parent.
        val spotActor = checkNotNull(spot.parent as SpineActor?)

        spotActor.direction = 2
        // Shifts the actor 40 units along x; adding 0 leaves y as it was.
        spotActor.setX(spotActor.x + 40f)
        spotActor.setY(spotActor.y + 0f)
        spotActor.setAutoUpdate(false)

        // Tint the spine
        val color = spot.requestColorTransform()

        ColorTransformUtils.setTint(color, 0x8085A3, 1f)
        spot.setColorTransform(color)

        // Position the new year tree
        val tree = villageLandscape.newYearTree

        tree.setOffsetX(550f)
        tree.setOffsetY(690f)

        // Hide every house slot, then show slots 0, 2 and 3
        val house = villageLandscape.house

        // Enables and hides every slot, then shows indices 0, 2 and 3. This needs at least four
        // slots, or the indexed access throws.
        for (slotInfo in house.slotInfos()) {
            val slot = slotInfo.slot

            slot.enabled = true
            slot.show(false)
        }

        house.slotInfos()[0].slot.show(true)
        house.slotInfos()[2].slot.show(true)
        house.slotInfos()[3].slot.show(true)

        villageLandscape.foreground.setZoom(60f)

        // Shared position for grandpa and grandma
        var pos = world.point(0).position()
        // The x value stays as it is and z gets +50. Grandpa and grandma both receive this
        // position, and grandpa's helper shifts it 80 units left.
        pos = Vec2(pos)
        pos.coords()[0] += 0f
        pos.coords()[1] += 50f

        arena.grandpa.whenReady { actor: SpineActor ->
            placeConfusedWinterActor(pos, 0xB0B0B0, actor)
        }
        arena.grandma.whenReady { actor: SpineActor ->
            placeWinterActor(pos, 0xB0B0B0, actor)
        }
        arena.dog.whenReady { actor: SpineActor ->
            placeHowlingActor(0xA9A48F, actor)
        }
        arena.cat.whenReady { actor: SpineActor ->
            placeSittingActor(0xA9A48F, actor)
        }
    }

    /**
     * Applies one fixed eight-value transform to every costume slot, switches the skin and resets
     * to the setup pose. It then freezes at 124 / 30f, which is float division giving about 4.133
     * seconds of track time, and finally tints the whole spine.
     */
    private fun placeConfusedWinterActor(pos: Vec2, color: Int, actor: SpineActor) {
        val spine = actor.spine
        val slots = CostumeSlots.names()

        for (slotName in slots) {
            spine.setSlotColorTransform(slotName, floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
        }

        spine.getSkeleton().setSkin("winter2")
        spine.getSkeleton().setToSetupPose()

        actor.worldX = pos.coords()[0] - 80f
        actor.worldZ = pos.coords()[1]
        actor.direction = 2
        var track = spine.setAnimation(0, "patty_cake/confused", false)

        track.stop()
        track.setTrackTime(124 / 30f)

        val transform = spine.requestColorTransform()
        ColorTransformUtils.setTint(transform, color, 1f)
        spine.setColorTransform(transform)
    }

    /**
     * Matches the confused pose above but uses the winter skin, no slot reset, no x offset and
     * facing direction 1.
     */
    private fun placeWinterActor(pos: Vec2, color: Int, actor: SpineActor) {
        val spine = actor.spine

        spine.getSkeleton().setSkin("winter")
        actor.worldX = pos.coords()[0]
        actor.worldZ = pos.coords()[1]
        actor.direction = 1
        var track = spine.setAnimation(0, "patty_cake/confused", false)

        track.stop()
        track.setTrackTime(124 / 30f)

        val transform = spine.requestColorTransform()
        ColorTransformUtils.setTint(transform, color, 1f)
        spine.setColorTransform(transform)
    }

    /**
     * Reads navigator point 13, offsets it by -90 in x and -540 in z, and freezes the howl at 56 /
     * 30f, about 1.867.
     */
    private fun placeHowlingActor(color: Int, actor: SpineActor) {
        var pos = world.point(13).position()

        actor.worldX = pos.coords()[0] - 90f
        actor.worldZ = pos.coords()[1] - 540f
        actor.setVisible(true)
        actor.direction = 1
        val track = actor.spine.setAnimation(0, "idle/howls", false)

        track.stop()
        track.setTrackTime(56 / 30f)

        val transform = actor.spine.requestColorTransform()
        ColorTransformUtils.setTint(transform, color, 1f)
        actor.spine.setColorTransform(transform)
    }

    /**
     * Re-reads point 0 and adds 50 to z, so the cat shares grandpa and grandma's z while sitting
     * 140 units left. A track time of 0 / 30f freezes the first frame.
     */
    private fun placeSittingActor(color: Int, actor: SpineActor) {
        val pos = world.point(0).position()

        actor.worldX = pos.coords()[0] - 140f
        actor.worldZ = pos.coords()[1] + 50f
        actor.direction = 2
        var track = actor.spine.setAnimation(0, "sit/sit_lick_front_start", false)

        track.stop()
        track.setTrackTime(0 / 30f)

        val transform = actor.spine.requestColorTransform()
        ColorTransformUtils.setTint(transform, color, 1f)
        actor.spine.setColorTransform(transform)
    }

    /**
     * Poses five actors and leaves lighting, camera and house slots untouched, unlike the new year
     * shot.
     */
    private fun playSummerShot() {
        arena.grandpa.whenReady { actor: SpineActor ->
            placeSleepingOnBench(actor)
        }
        arena.grandma.whenReady { actor: SpineActor ->
            placeBenchIdle(actor)
        }
        arena.dog.whenReady { actor: SpineActor ->
            placeLyingActor(actor)
        }
        arena.cat.whenReady { actor: SpineActor ->
            placeTreeIdle(actor)
        }
        arena.cow.whenReady { actor: SpineActor ->
            placeGrazingActor(actor)
        }
    }

    /**
     * Grandpa and grandma both sit at point 34, 65 units deeper, with an x offset that the bench
     * controller picks per actor.
     */
    private fun placeSleepingOnBench(actor: SpineActor) {
        val pos = world.point(34).position()

        actor.worldX = pos.coords()[0] + arena.benchController.offsetX(actor)
        actor.worldZ = pos.coords()[1] + 65f
        actor.setVisible(true)
        actor.direction = 1
        val track = actor.spine.setAnimation(0, "bench/bench_sleep_start", false)

        track.stop()
        track.setTrackTime(60 / 30f)
    }

    private fun placeBenchIdle(actor: SpineActor) {
        val pos = world.point(34).position()

        actor.worldX = pos.coords()[0] + arena.benchController.offsetX(actor)
        actor.worldZ = pos.coords()[1] + 65f
        actor.setVisible(true)
        actor.direction = 1
        var track = actor.spine.setAnimation(0, "bench/idle", false)

        track.stop()
        track.setTrackTime(0 / 30f)
    }

    private fun placeLyingActor(actor: SpineActor) {
        val pos = world.point(5).position()

        // Places the dog 180 units right of point 5, with no depth change.
        actor.worldX = pos.coords()[0] + 180f
        actor.worldZ = pos.coords()[1]
        actor.setVisible(true)
        actor.direction = 1
        var track = actor.spine.setAnimation(0, "idle/lie_default", false)

        track.stop()
        track.setTrackTime(0 / 30f)
    }

    private fun placeTreeIdle(actor: SpineActor) {
        val pos = world.point(8).position()

        // Uses point 8's position directly, with no offset.
        actor.setWorldPositionXZ(pos)
        actor.setVisible(true)
        actor.direction = 2
        var track = actor.spine.setAnimation(0, "idle/tree_idle", false)

        track.stop()
        track.setTrackTime(0 / 30f)
    }

    private fun placeGrazingActor(actor: SpineActor) {
        val pos = world.point(42).position()

        actor.worldX = pos.coords()[0] + 150f
        actor.worldZ = pos.coords()[1]
        actor.setVisible(true)
        actor.direction = 1

        val s1 = actor.spine
        val fx = s1.requestColorTransform()

        // Fills the requested transform from the light model for the cow's distance and the
        // "ground" key, then applies it before posing.
        villageLandscape.model().lightModel().updateColorTransform(fx, actor.distanceMeters, "ground")
        s1.applyColorTransform()

        var track = s1.setAnimation(0, "pasture/default_head_pinching_grass", false)

        track.stop()
        track.setTrackTime(0 / 30f)
    }

    /**
     * Starts live tasks for four actors; the cat gets nothing on this track.
     */
    private fun startSummerActors() {
        arena.grandpa.whenReady { actor: SpineActor ->
            startFishing(actor)
        }
        arena.grandma.whenReady { actor: SpineActor ->
            playAmbientSound(actor)
        }
        arena.dog.whenReady { actor: SpineActor ->
            moveAndPlayActor(actor)
        }
        arena.cow.whenReady { actor: SpineActor ->
            placeFarGrazer(actor)
        }
    }

    /**
     * Sets the outfit and queues a single fishing run through arena.grandpa, not through the
     * callback's actor.
     */
    private fun startFishing(actor: SpineActor) {
        arena.grandpa.setOutfit("naked_flowers")

        val task = GrandpaFishingScene()

        task.setRepeatCount(1)
        task.fishType = "goldenFish"
        arena.grandpa.addTask(task)
    }

    private fun playAmbientSound(actor: SpineActor) {
        val task = GrandmaBenchScript(0)

        task.setRepeatCount(1)
        arena.grandma.addTask(task)
    }

    private fun moveAndPlayActor(actor: SpineActor) {
        val pos = arena.landscapeStore.point(18).position()

        // Starts the dog 180 units left and 10 units nearer than navigator point 18 before
        // queueing a walk.
        actor.worldX = pos.coords()[0] - 180f
        actor.worldZ = pos.coords()[1] - 10f
        actor.setVisible(true)
        actor.direction = 2
        arena.dog.addTask(WalkTask())
    }

    private fun placeFarGrazer(actor: SpineActor) {
        // The cow task gets startFarGraze as a callback, which sets its pending activity and
        // places it offscreen.
        val task = GrandmaCowActor { job: GrandmaCowActor ->
            startFarGraze(job)
        }

        arena.cow.addTask(task)
    }

    private fun startFarGraze(job: GrandmaCowActor) {
        job.setPendingActivityId("far_graze")
        job.placeOffscreen()
    }

    /**
     * Casts on every access and throws if the arena's landscape is not a VillageLandscape.
     */
    val villageLandscape: VillageLandscape get() = arena.landscape as VillageLandscape

    val world: LandscapeStore get() = arena.landscapeStore

    /**
     * Starts winter tasks for grandpa, grandma, dog, cat and horse.
     */
    private fun startWinterActors() {
        arena.grandpa.whenReady { actor: SpineActor ->
            startRunThrough(actor)
        }
        arena.grandma.whenReady { actor: SpineActor ->
            setRandomPhase(actor)
        }
        arena.dog.whenReady { actor: SpineActor ->
            startIdleTask(actor)
        }
        arena.cat.whenReady { actor: SpineActor ->
            showBusyAction(actor)
        }
        arena.horse.whenReady { actor: SpineActor ->
            walkFar(actor)
        }
    }

    /**
     * Queues the ski run and starts an independent DelayTask of 2700. When that delay finishes,
     * jumpActor queues a jump on grandpa after the ski task.
     */
    private fun startRunThrough(actor: SpineActor) {
        val task = GrandpaSki()

        task.setRepeatCount(1)
        task.setMode("run_through")

        val timer = DelayTask(2700)

        timer.setOnFinishCallbackFun { jumpActor(it) }
        timer.start()
        arena.grandpa.addTask(task)
    }

    private fun jumpActor(event: TaskEvent) {
        val jump = GrandpaSkatingScene()

        jump.setRepeatCount(1)
        jump.mode = "jump"
        arena.grandpa.addTask(jump)
    }

    private fun setRandomPhase(actor: SpineActor) {
        // Passes the same fixed BitUtils.bit(3) value on every call.
        arena.grandma.setPhase(BitUtils.bit(3))
    }

    private fun startIdleTask(actor: SpineActor) {
        arena.dog.addTask(IdleTask(0))
    }

    private fun showBusyAction(actor: SpineActor) {
        arena.cat.addTask(BusyTask())
    }

    private fun walkFar(actor: SpineActor) {
        val task = SleighScene(6)

        task.setPose("far_walk")
        arena.horse.addTask(task)
    }

    /**
     * Starts autumn tasks for grandpa, cat and dog only.
     */
    private fun startAutumnActors() {
        arena.grandpa.whenReady { actor: SpineActor ->
            placeAutumnActor(actor)
        }
        arena.cat.whenReady { actor: SpineActor ->
            placeVillager(actor)
        }
        arena.dog.whenReady { actor: SpineActor ->
            queueOnStage(actor)
        }
    }

    /**
     * Resets grandpa's state before queueing one autumn workout.
     */
    private fun placeAutumnActor(actor: SpineActor) {
        arena.grandpa.resetState()

        val action = GrandpaWorkoutScene(1)

        action.setRepeatCount(1)
        action.variant = "autumn"
        arena.grandpa.addTask(action)
    }

    private fun placeVillager(actor: SpineActor) {
        arena.cat.addTask(VillagerTask())
    }

    /**
     * Unknown shot ids fall through and do nothing.
     */
    fun playShot(shotId: String) {
        when (shotId) {
            "village_summer" -> playSummerShot()
            "village_new_year" -> playNewYearShot()
            else -> return
        }
    }

    /**
     * Starts actors only for "summer", "autumn" or "winter". The environment settings below still
     * apply for any id: autumn mode is on only for "autumn", and density 0.16, distance 250 and
     * spread 0.5 are fixed.
     */
    fun playTrack(trackId: String) {
        when (trackId) {
            "summer" -> startSummerActors()
            "autumn" -> startAutumnActors()
            "winter" -> startWinterActors()
        }

        val settings = villageLandscape.environment().controls().settings()

        settings.setAutumn(trackId == "autumn")
        settings.setDensity(0.16f)
        settings.setDistance(250f)
        settings.setSpread(0.5f)
    }

    /** Poses the shot [shotId] ([playShot]). */
    fun runShot(shotId: String) = playShot(shotId)

    /** Starts the track [trackId] ([playTrack]). */
    fun runTrack(trackId: String) = playTrack(trackId)
}
