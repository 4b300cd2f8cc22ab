/*
 * Scripts form a tree under the actor's root script. startSubScript() links a child to this parent
 * and to the actor and, unless the child only waits, makes it the actor's script. finish() hands
 * the actor back to the parent and tells the parent. Each tick runs onUpdate() and then ticks the
 * running children, so the whole tree advances from one root tick. start() throws on a second
 * call, and finish() ignores one.
 */
package rs.lib.mp.gl.actor

import rs.core.event.Signal

/**
 * A script an actor runs: [start] runs doStart(), the onStart() hook and then doInit(), which
 * sets up what the start chose; while it runs, its actor ticks it on each frame (doTick, which
 * calls onUpdate() and ticks its running sub-scripts); [finish] ends it, calling doFinish() (and so the onFinish() and onExit() hooks)
 * and then [onFinished], and tells its parent script (doChildFinish). [cancel] marks it and its sub-scripts cancelled;
 * finishing is left to the script. [notifyEnter] is the "think" hook a script's command queue
 * calls when it runs empty: it calls onEnter().
 */
open class ActorScript(actor: Actor?) {
    /**
     * Null until an actor is bound. While it is null the actor getter throws
     * IllegalStateException, as it does for Wait and JoinScript until they start as sub-scripts.
     */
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

    val onFinishSignal: Signal<ActorScript>
        get() = onFinished

    /** Tells, after [onFinished], that the script finished, as an [ActorScriptEvent]. */
    val finishSignal = Signal<ActorScriptEvent>()

    /** The scripts paired with this one that follow it (see DualActorScript). */
    val listeners: MutableList<ActorScript> = ArrayList()

    /** Whether remove() may end the script from its command queue (FinishCommand, ExitCommand). */
    @JvmField
    var removable = true

    private val children = ArrayList<ActorScript>()

    var isStarted = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set

    /** Started and not finished. (Its JVM name leaves isRunning() to the scripts that move.) */
    @get:JvmName("isScriptRunning")
    val isRunning: Boolean
        get() = isStarted && !isFinished

    /** Running and not cancelled. */
    val isActive: Boolean
        get() = isRunning && !isCancelled

    fun start() {
        check(!isStarted) { "script started twice: $this" }
        isStarted = true
        doStart()
        // If doStart() already finished the script, the onStart() and doInit() hooks are skipped.
        if (!isFinished) onStart()
        if (!isFinished) doInit()
    }

    /**
     * Starts [script] as a sub-script of this one, run by the same actor, whose script it is while
     * it runs (a script that only waits, [Wait] or [Join], leaves the actor's script as it is).
     */
    fun startSubScript(script: ActorScript) {
        script.parent = this
        // Reads this script's actor, so the parent must already have one.
        script.actor = actor
        // Added before start(), so a child that finishes during its start is found and removed
        // from children.
        children.add(script)
        if (script !is Wait && script !is JoinScript) actor.script = script
        script.start()
    }

    /** Advances the script by [dt] ms; does nothing unless it runs. */
    fun tick(dt: Long) {
        if (isRunning) doTick(dt)
    }

    open fun finish() {
        // Returns unless the script is started and not yet finished, so a second finish() does
        // nothing.
        if (!isRunning) return
        // Set before the hooks run, so a finish() called from inside them returns at once.
        isFinished = true
        doFinish()
        // Points the actor back only if this script is its current one. A root script has no
        // parent, so it stays the actor's script.
        parent?.let { if (actor.script === this) actor.script = it }
        onFinished.dispatch(this)
        finishSignal.dispatch(ActorScriptEvent(this))
        parent?.let {
            it.children.remove(this)
            // The parent hears of the child only after the child has been removed from children.
            it.doChildFinish(this)
        }
    }

    open fun cancel() {
        // Cancelling does not finish the script. A script that never calls finish() stays running,
        // though it is no longer active.
        if (!isRunning || isCancelled) return
        isCancelled = true
        for (child in ArrayList(children)) child.cancel()
    }

    /** Ends the script from its command queue: it finishes. */
    fun remove() {
        finish()
    }

    /** The command queue ran empty: the script may queue more (onEnter). */
    open fun notifyEnter() {
        onEnter()
    }

    protected open fun doInit() {}

    protected open fun doStart() {}

    protected open fun doTick(dt: Long) {
        onUpdate(dt)
        // Walks a copy, because a child that finishes during its tick removes itself from
        // children.
        for (child in ArrayList(children)) child.tick(dt)
    }

    protected open fun doFinish() {
        onFinish()
        onExit()
    }

    protected open fun doChildFinish(script: ActorScript) {}

    /** The script has started: it may queue its first commands. */
    protected open fun onStart() {}

    /** A frame passed, [dt] ms long, while the script runs. */
    protected open fun onUpdate(dt: Long) {}

    /** Its command queue is empty: the script queues what it does next, or finishes. */
    protected open fun onEnter() {}

    /** The script finishes. */
    protected open fun onFinish() {}

    /** The script finishes, after onFinish(): it lets go of what it listened to. */
    protected open fun onExit() {}

    /** A script that does nothing until [until] holds, then finishes. */
    class Wait(private val until: () -> Boolean) : ActorScript(null) {
        override fun onUpdate(dt: Long) {
            // The condition is checked once per tick, not at the moment it becomes true.
            if (until()) finish()
        }
    }

    /** A script that joins [script]: it finishes once that one no longer runs (or there is none). */
    class JoinScript(private val script: ActorScript?) : ActorScript(null) {
        override fun onUpdate(dt: Long) {
            // A null or non-running script finishes this one on its first tick.
            if (script?.isRunning != true) finish()
        }
    }

    companion object {
        /** A script that joins [script] ([JoinScript]). */
        fun Join(script: ActorScript?): ActorScript = JoinScript(script)
    }
}

/** What [ActorScript.finishSignal] tells: the [script] that finished. */
class ActorScriptEvent(val script: ActorScript)
