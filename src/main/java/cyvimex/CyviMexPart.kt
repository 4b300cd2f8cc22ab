/*
 * Shows walking animals on a landscape, drawn from two roles: role 0 loads the horse atlas and
 * role 1 the cow atlas. onInitialize creates one atlas task per role. requestHorseSource turns a
 * finished atlas into a VectorSource cached in horseSources. Each attach copies the cached sources
 * into activeSources; if role 0 is missing, a one-shot timer loads a randomly chosen role. The
 * walk timer then adds children up to a cap and reschedules after every spawn or removal, while
 * season updates clear all children in winter.
 */
package cyvimex

import app.gesture.scroll.LandscapePart
import collection.MathUtils
import factory.VectorSourceFactory
import util.RandomUtil
import update.UpdateDelta
import source.VectorSource
import nav.DebugFlags
import rs.core.event.SignalListener
import rs.core.severe
import rs.core.task.ParallelTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.DpiScale
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import logging.Logger
import device.ConnectivityChecker
import time.TimeoutTimer

class CyviMexPart(name: String, path: String? = null) : LandscapePart(name, path) {

    /**
     * Read by updateWalkTimer and addNextHorse, so it must be assigned before the part is
     * attached.
     */
    lateinit var areas: ArrayList<HorseArea>
    /**
     * Divided by the texture's dpi ratio in addHorsePart before it reaches each HorsePart.
     */
    var horseScale = 1f

    init {
        setPseudoZ(1000f)
    }

    /**
     * Per-role spawn counters that are never decremented; role 0 gets its alternate look only on
     * exactly its second spawn, and role 1 is skipped when exactly one role-1 spawn has happened.
     */
    private var secondRoleCount = 0
    private var firstRoleCount = 0
    /**
     * Counts reports to rolesLoadedCallback; a failed atlas also reports, with null, so the
     * preload task still completes after two reports.
     */
    private var loadedCount = 0
    private lateinit var rolesLoadedTask: ParallelTask
    private lateinit var horseAtlasTasks: Array<TextureAtlasLoadTask?>
    private lateinit var horseSources: Array<VectorSource?>
    /**
     * Sources used by the current attachment, indexed by role; separate from the horseSources
     * cache, which outlives detaching.
     */
    private val activeSources = arrayOfNulls<VectorSource>(2)
    /**
     * -1 means no preload is pending.
     */
    private var roleToPreload = -1
    private val ignitePreloadTimer = TimeoutTimer(1_000, 1)
    private val walkTimer = TimeoutTimer(1_000, 1)


    private val rolesLoadedCallback = object : VectorSource.Callback {
        override fun onSourceReady(source: VectorSource?) {
            loadedCount++
            if (loadedCount == 2) {
                rolesLoadedTask.done()
            }
        }
    }

    private val ignitePreloadListener = object : SignalListener<TimeoutTimer> {
        override fun onEvent(value: TimeoutTimer) {
            if (roleToPreload == -1) {
                severe("WalkingHorsesPart.tickIgnitePreload(), myRoleToPreload is -1, skipped")
                return
            }
            requestHorseSource(roleToPreload, vectorSourceListener)
        }
    }

    /**
     * Stores the loaded source in the pending role's slot and clears the slot index, so a second
     * delivery is logged and dropped; results arriving after detach, or null results, are ignored.
     */
    private val vectorSourceListener = object : VectorSource.Callback {
        override fun onSourceReady(source: VectorSource?) {
            if (!this@CyviMexPart.attached) return
            if (source == null) return
            if (roleToPreload == -1) {
                severe("WalkingHorsesPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped")
                return
            }
            activeSources[roleToPreload] = source
            roleToPreload = -1
            if (isNotWinter()) {
                updateWalkTimer()
            }
        }
    }

    /**
     * Adds one animal per tick; updateWalkTimer then stops the timer once the cap is reached.
     */
    private val walkTimerListener: SignalListener<TimeoutTimer> = object : SignalListener<TimeoutTimer> {
        override fun onEvent(value: TimeoutTimer) {
            if (DebugFlags.testMode) return
            spawnHorse()
            updateWalkTimer()
        }
    }

    /**
     * Removes from the last child backward; the loop ends only if dispose takes the part out of
     * children, and checkNotNull throws if that child's role has no active source.
     */
    private fun removeAllHorses() {
        if (!hasSources()) return
        while (children.size != 0) {
            val horsePart = children[children.size - 1] as HorsePart
            val role: Int = horsePart.actor().role()
            val source: VectorSource = checkNotNull(activeSources[role])
            source.release()
            horsePart.dispose()
        }
    }


    /**
     * On success the new source is cached at index before the callback runs, so later requests are
     * answered from the cache.
     */
    private fun addSourceLoadListener(index: Int, atlasTask: TextureAtlasLoadTask, callback: VectorSource.Callback) {
        atlasTask.requestAtlas(object: TextureAtlasLoadTask.TextureAtlasCallback {
            override fun onComplete(atlas: TextureAtlas?) {
                if (atlas == null) {
                    callback.onSourceReady(null)
                    return
                }
                horseSources[index] = VectorSourceFactory.create(index, atlas)
                callback.onSourceReady(horseSources[index])
            }
        })
    }

    /**
     * Used by the "q" command: places the new part at a random position and walks it, unlike
     * spawnHorse, which calls launch.
     */
    private fun spawnHorseAndStart() {
        val horsePart = addNextHorse()
        horsePart.randomizePosition()
        horsePart.walk()
    }

    private fun spawnHorse() {
        addNextHorse().launch()
    }

    private fun updateHorses() {
        if (!isNotWinter()) {
            removeAllHorses()
        }
        updateWalkTimer()
    }

    private fun updateWalkTimer() {
        // Cap example: with a role 0 source and two areas, the cap is 2; with one area where x1 !=
        // x2, or with no role 0 source, the cap is 1.
        val numberMax = if (activeSources[0] != null && (areas.size != 1 || areas[0].x1 == areas[0].x2)) 2 else 1
        val shouldWalk = isPlaying() && hasSources() && isNotWinter() && children.size < numberMax
        // Returning when the state already matches keeps a running timer from being reset by
        // repeated calls.
        if (shouldWalk == walkTimer.isRunning()) return
        if (!shouldWalk) {
            walkTimer.stop()
            return
        }
        // The first animal comes after 1 s; later ones come after 10–60 s, e.g. randomFloat 25.5
        // gives 25500 ms.
        val timeout = if (this.children.size > 0) (MathUtils.randomFloat(10f, 60f) * 1000).toLong() else 1000L
        if (DebugFlags.testMode) return

        walkTimer.setDelay(timeout)
        walkTimer.reset()
        walkTimer.start()
    }

    /**
     * Cached source: the callback runs synchronously. Finished task: the atlas is requested.
     * Otherwise the method listens once for the finish signal and starts the task if it is idle.
     * With no task, the callback never runs.
     */
    fun requestHorseSource(index: Int, callback: VectorSource.Callback) {
        if (horseSources[index] != null) {
            callback.onSourceReady(horseSources[index])
            return
        }
        val atlasTask = horseAtlasTasks[index]
        if (atlasTask != null) {
            if (atlasTask.isFinished()) {
                addSourceLoadListener(index, atlasTask, callback)
            } else {
                atlasTask.onFinishSignal.add(object: SignalListener<TaskEvent> {
                    override fun onEvent(value: TaskEvent) {
                        // Removing itself first makes each request fire at most once.
                        atlasTask.onFinishSignal.remove(this)
                        addSourceLoadListener(index, atlasTask, callback)
                    }
                })
                if (!atlasTask.isRunning()) {
                    atlasTask.start()
                }
            }
        }
    }

    private fun addNextHorse(): HorsePart {
        // Compares against the area of child 0 and, when more than one area exists, swaps to area
        // 0 or 1 to avoid a repeat; e.g. a pick of index 2 that matches moves to area 0.
        val last = if (this.children.size == 0) null else (children[0] as HorsePart).area()
        val areaIndex = MathUtils.randomInt(0, areas.size - 1)
        var area = areas[areaIndex]
        if (last === area && areas.size > 1) {
            area = areas[if (areaIndex == 0) 1 else 0]
        }
        val hasFirst = activeSources[0] != null
        val hasSecond = activeSources[1] != null
        var role = if (hasFirst) 0 else 1
        val thereWasManyCows = secondRoleCount == 1
        // Role 0 is chosen when it is present and either the draw is at least 0.5, role 1 has no
        // source, or secondRoleCount is 1; otherwise role 1 is used.
        if (hasFirst && (!(RandomUtil.instance.nextFloat() < 0.5f) || !hasSecond || thereWasManyCows)) {
            firstRoleCount++
        } else {
            secondRoleCount++
            role = 1
        }
        val horse: HorsePart = addHorsePart(role, area)
        addChild(horse)
        // Later checks override earlier ones: wet weather beats the 5% rare look, which beats the
        // second-spawn look.
        var color: Int = 0xFFFFFF
        when (role) {
            0 -> {
                horse.setHorseName("Millie")
                if (firstRoleCount == 2) {
                    horse.setHorseName("Franky")
                    color = 0xE5E4E4
                }
                if (RandomUtil.instance.nextFloat() < 0.05f) {
                    horse.setHorseName("Oilly")
                    color = 0x555555
                }
                if (context.model.weather.isWet()) {
                    horse.setHorseName("Billy")
                    if (this.firstRoleCount == 2) {
                        horse.setHorseName("Washy")
                        color = 0xEDBE8A
                    } else {
                        color = 0xBF9260
                    }
                }
            }
            1 -> {
                horse.setHorseName("Marfa")
            }
        }
        horse.setColor(color)
        return horse
    }

    private fun isNotWinter(): Boolean {
        return context.dayModel().seasonId() != "winter"
    }

    private fun hasSources(): Boolean {
        return activeSources[0] != null || activeSources[1] != null
    }

    private fun createAtlasTasks() {
        // Loads at dpiIndex 3 on screens of 240 dpi or more; otherwise -1 is used.
        val dpiIndex = if (ConnectivityChecker.getDpi() >= 240) 3 else -1
        horseAtlasTasks = arrayOfNulls(2)
        horseSources = arrayOfNulls(2)
        var atlasTask = TextureAtlasLoadTask(renderer, "landscape/share/animal/horse", 2)
        atlasTask.dpiIndex = dpiIndex
        horseAtlasTasks[0] = atlasTask
        atlasTask = TextureAtlasLoadTask(renderer, "landscape/share/animal/cow", 2)
        atlasTask.dpiIndex = dpiIndex
        horseAtlasTasks[1] = atlasTask
    }

    /**
     * Uses spawnHorse, so initial animals launch rather than walk from a random position.
     */
    private fun spawnInitialHorses() {
        var horsesToSpawn = if (activeSources[0] != null) areas.size else 0
        horsesToSpawn = 1
        var i = 0
        while (i < horsesToSpawn) {
            spawnHorse()
            i++
        }
    }

    /**
     * Returns null unless in test or preload-all mode. rolesLoadedTask is assigned before the
     * requests because cached sources call back synchronously and may mark it done right away.
     */
    override fun createPreloadTask(): Task2? {
        if (!DebugFlags.testMode && !DebugFlags.preloadAll) return null
        rolesLoadedTask = ParallelTask()
        requestHorseSource(0, rolesLoadedCallback)
        requestHorseSource(1, rolesLoadedCallback)
        return rolesLoadedTask
    }

    /**
     * Sources stay cached in horseSources, so a later attach reuses them without reloading.
     */
    override fun onDetach() {
        removeAllHorses()
        ignitePreloadTimer.onTick.remove(ignitePreloadListener)
        ignitePreloadTimer.stop()
        walkTimer.onTick.remove(walkTimerListener)
        walkTimer.stop()
    }

    /**
     * Cancels unfinished atlas loads, releases textures only for successful ones, then disposes
     * the cached sources; relies on onInitialize having created the task arrays.
     */
    override fun onDestroy() {
        var atlasTask = horseAtlasTasks[0]
        if (atlasTask != null) {
            if (!atlasTask.isFinished()) {
                atlasTask.cancel()
            }
            if (atlasTask.isSuccess()) {
                atlasTask.requireAtlas().releaseTexture()
            }
        }
        atlasTask = horseAtlasTasks[1]
        if (atlasTask != null) {
            if (!atlasTask.isFinished()) {
                atlasTask.cancel()
            }
            if (atlasTask.isSuccess()) {
                atlasTask.requireAtlas().releaseTexture()
            }
        }
        horseSources[0]?.dispose()
        horseSources[1]?.dispose()
    }

    override fun onInitialize() {
        createAtlasTasks()
    }

    override fun onUpdate(delta: UpdateDelta) {
        // Season and full updates are ignored until at least one source is active.
        if (!hasSources()) return;
        if (delta.all || delta.season) {
            updateHorses()
        }
    }

    /**
     * The walk timer ticks only while active; reactivation re-checks whether a spawn should be
     * scheduled.
     */
    override fun onActiveChanged(active: Boolean) {
        walkTimer.setTicking(active)
        if (active) {
            updateWalkTimer()
        }
    }

    override fun matchesSelf(value: String?): Boolean {
        if ("q" == value) {
            spawnHorseAndStart()
            return true
        }
        return false
    }

    fun getSource(index: Int): VectorSource? {
        return this.horseSources[index]
    }

    /**
     * Throws if no source is active. The scale is read from the dpi of the first frame's first
     * texture; e.g. a dpi ratio of 2 against dpi 1 halves horseScale, and -1 leaves it unchanged.
     * Children are named by position, e.g. "horse3" when two already exist.
     */
    fun addHorsePart(index: Int, area:HorseArea): HorsePart {
        if (!hasSources()) {
            throw IllegalStateException("WalkingHorsesPart.addHorsePart(), source missing, skipped")
        }
        val source: VectorSource = checkNotNull(activeSources[index])
        val frames = source.frames()
        val childIndex = children.size
        val part = HorsePart(this, area, index, frames, "horse" + (childIndex + 1))
        part.setPseudoZ(getPseudoZ())

        var scale = 1f
        val dpi = frames[0].textures()[0].baseTexture().dpiId()
        if (dpi != -1) {
            scale = DpiScale.scaleOf(dpi) / DpiScale.scaleOf(1)
        }
        val actor = part.actor()
        part.setHorseScale(horseScale / scale)
        actor.worldY = area.y * getScale()
        area.onHorseAdded()
        return part
    }

    /**
     * Re-checks the timer so a replacement can be scheduled once the count drops below the cap.
     */
    fun removeHorsePart(part: HorsePart) {
        part.dispose()
        updateWalkTimer()
    }

    override fun onAttachShallow() {
        // The random role is only used when role 0 has no cached source, to choose which role to
        // load after the one-shot timer fires.
        val role = if (RandomUtil.instance.nextFloat() < 0.5f) 0 else 1
        activeSources[0] = getSource(0)
        activeSources[1] = getSource(1)
        if (activeSources[0] == null) {
            if (role == -1) {
                Logger.reportException(IllegalStateException("role is -1"))
            }
            roleToPreload = role
            ignitePreloadTimer.onTick.add(ignitePreloadListener)
            ignitePreloadTimer.start()
        }

        // Initial animals are added only outside winter, when some source is active, and when not
        // in test mode.
        if (isNotWinter()) {
            if (hasSources()) {
                if (!DebugFlags.testMode) {
                    spawnInitialHorses()
                }
            }
        }

        // Added on each attach and removed in onDetach, so the listener is never registered twice.
        walkTimer.onTick.add(walkTimerListener)
        updateWalkTimer()
    }

    companion object {

    }
}
