package rs.lib.mp.gl.actor

import rs.core.event.Signal

/**
 * A script an actor runs: [start] runs doInit() then doStart(); while it runs, its actor ticks it
 * on each frame (doTick, which ticks its running sub-scripts); [finish] ends it, calling
 * doFinish() and then [onFinished], and tells its parent script (doChildFinish). [cancel] marks it
 * and its sub-scripts cancelled; finishing is left to the script.
 */
open class ActorScript(actor: Actor?) {
    private var boundActor: Actor? = actor

    /** The actor that runs the script; set before it starts. */
    open var actor: Actor
        get() = checkNotNull(boundActor) { "script has no actor: $this" }
        set(value) {
            boundActor = value
        }

    /** The script that started this one as a sub-script, or null. */
    var parent: ActorScript? = null
        private set

    val onFinished = Signal<ActorScript>()

    private val children = ArrayList<ActorScript>()

    var isStarted = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set

    val isRunning: Boolean
        get() = isStarted && !isFinished

    /** Running and not cancelled. */
    val isActive: Boolean
        get() = isRunning && !isCancelled

    fun start() {
        check(!isStarted) { "script started twice: $this" }
        isStarted = true
        doInit()
        if (!isFinished) doStart()
    }

    /** Starts [script] as a sub-script of this one, run by the same actor. */
    fun startSubScript(script: ActorScript) {
        script.parent = this
        script.actor = actor
        children.add(script)
        script.start()
    }

    /** Advances the script by [dt] ms; does nothing unless it runs. */
    fun tick(dt: Long) {
        if (isRunning) doTick(dt)
    }

    open fun finish() {
        if (!isRunning) return
        isFinished = true
        doFinish()
        onFinished.dispatch(this)
        parent?.let {
            it.children.remove(this)
            it.doChildFinish(this)
        }
    }

    open fun cancel() {
        if (!isRunning || isCancelled) return
        isCancelled = true
        for (child in ArrayList(children)) child.cancel()
    }

    protected open fun doInit() {}

    protected open fun doStart() {}

    protected open fun doTick(dt: Long) {
        for (child in ArrayList(children)) child.tick(dt)
    }

    protected open fun doFinish() {}

    protected open fun doChildFinish(script: ActorScript) {}
}
