/*
 * Decides when clouds get animal clips, loading the cloud atlas lazily and pacing spawns with a
 * random-delay timer. The timer runs only while the context is active and playing is set. Each
 * tick asks the spawner for one clip and then rearms the timer with a new delay. requestPlay and
 * requestPause start the atlas load on first use and run their action once it finishes. Requests
 * made while the load is running or after it has failed are dropped. dispose detaches both
 * listeners and cancels the load.
 */
package app.clouds

import collection.MathUtils
import update.UpdateDelta
import nav.Callback
import nav.WalkRange
import rs.core.event.SignalEvent
import rs.core.event.SignalListener
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.TextureAtlasLoadTask
import time.TimeoutTimer

class CumulusController(val cumulusBox: WakeTimer) {

    private var loadTask: TextureAtlasLoadTask? = null
    private var pendingCallback: Callback? = null
    private var visible = false
    private var playing = false

    private val timer = TimeoutTimer(1000)

    private val scene: AdEventListener
        get() = cumulusBox.host

    private val taskListener = object : Task2.Listener {
        override fun onFinish(event: TaskEvent) {
            // Hands the atlas to the spawner before running the callback that triggered the load;
            // a cancelled task leaves both untouched.
            val task = loadTask ?: error("Required value was null.")

            if (!task.isCancelled) {
                scene.spawner.atlas = task.requireAtlas()
                pendingCallback?.run()
            }
        }
    }

    private val contextListener = object : SignalListener<SignalEvent> {
        override fun onEvent(value: SignalEvent) {
            val delta = value.data as UpdateDelta

            // Only a full update re-reads whether the context is active.
            if (delta.all) {
                setVisible(cumulusBox.context.isActive)
            }
        }
    }

    private val timerListener = object : SignalListener<TimeoutTimer> {
        override fun onEvent(value: TimeoutTimer) {
            requestPause()
            scheduleRandomDelay()
        }
    }

    private val playAction = object : Callback {
        override fun run() {
            // Staggered spawning starts only for the three listed sky values, and only while the
            // scene is playing.
            if (isCloudyWeather() && scene.isPlay()) {
                scene.spawner.scheduleSpawns()
            }
        }
    }

    private val pauseAction = object : Callback {
        override fun run() {
            scene.spawner.spawnNext()
        }
    }

    init {
        timer.onTick.add(timerListener)

        cumulusBox.context.onChange.add(contextListener)

        setVisible(cumulusBox.context.isActive)
    }

    fun dispose() {
        timer.onTick.remove(timerListener)
        cumulusBox.context.onChange.remove(contextListener)
        loadTask?.cancel()
    }

    fun requestPlay() {
        runWhenReady(playAction)
    }

    fun requestPause() {
        runWhenReady(pauseAction)
    }

    private fun runWhenReady(callback: Callback) {
        val task = loadTask

        if (task == null) {
            loadClouds(callback)
            return
        }

        // Drops the request while the atlas is still loading or after the load failed; only the
        // callback stored by loadClouds runs when loading ends.
        if (task.isRunning || task.error != null) return  // abort

        return callback.run()
    }

    private fun loadClouds(callback: Callback?) {
        // Guards against a second load, so pendingCallback is set only for the first request.
        if (loadTask != null) return

        pendingCallback = callback

        val renderer = cumulusBox.requireStage().renderer
        val task = TextureAtlasLoadTask(renderer, "landscape/sky/amelie_clouds", 4)

        task.onFinishCallback = taskListener
        task.start()

        loadTask = task
    }

    private fun scheduleRandomDelay() {
        val delaySeconds = MathUtils.randomFloat(
            WalkRange(0f, 2400f)
        )

        // The draw is multiplied by 1000 for the timer, so 1.5 gives 1500 ms and the top of the
        // range gives 2,400,000 ms.
        val delayMs: Long = (delaySeconds * 1_000).toLong()

        timer.delay = delayMs
        timer.start()
    }

    private fun setVisible(value: Boolean) {
        if (visible != value) {
            visible = value
            updateTimerState()
        }
    }

    fun setPlaying(value: Boolean) {
        if (playing == value) return

        playing = value
        updateTimerState()
    }


    private fun updateTimerState() {
        val shouldRun = visible && playing

        // Returning when the state already matches keeps a running countdown from being restarted.
        if (timer.isRunning == shouldRun) {
            return
        }

        if (shouldRun) {
            scheduleRandomDelay()
        } else {
            timer.stop()
        }
    }

    private fun isCloudyWeather(): Boolean {
        return cumulusBox.context
            .weather.current
            .sky.clouds.value
            .let { it == "partlyCloudy" || it == "fair" || it == "mostlyCloudy" }
    }

    companion object {
    }
}
