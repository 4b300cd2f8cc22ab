/*
 * Couples two scripted spine actors for one shared scene. start resolves the two scripts, makes
 * each a listener of the other, injects thinkA and thinkB as their AI and hooks their finish
 * signals. After that, each finish either releases that actor through runTurn or, once a script is
 * cancelled, ends the whole pair through finish. finish runs the subclass hook, releases both
 * actors and calls dispose, and it may run only once.
 */
package app.scene2

import landscape.spine.SpineActor
import yo.nativeland.village.ScriptSpineActor

abstract class DualActorScript {

    enum class StartMode {
        BOTH,
        A,
        B,
        NONE
    }

    lateinit var scriptA: ScriptSpineActor
    lateinit var scriptB: ScriptSpineActor

    private var actorA: SpineActor? = null
    private var actorB: SpineActor? = null

    var launched = false
        private set
    var finished = false
        private set
    var isReady = false
        private set

    private var startMode = StartMode.BOTH
    private var enabled = true

    /**
     * Scripts are looked up from these actors in start, so before start nothing may read scriptA
     * or scriptB, and startMode stays BOTH.
     */
    constructor(actorA: SpineActor, actorB: SpineActor) {
        this.actorA = actorA
        this.actorB = actorB
    }

    constructor(scriptA: ScriptSpineActor, scriptB: ScriptSpineActor, startNow: StartMode) {
        this.scriptA = scriptA
        this.scriptB = scriptB
        startMode = startNow
    }

    /**
     * Releases one actor by clearing its pseudo-Z and parent slot. When stopIfCurrent reports true
     * for its own think function, its queue is emptied and a running command is ended. Its
     * listeners are dropped in all cases.
     */
    private fun runTurn(script: ScriptSpineActor) {
        script.spine.setPseudoZ(Float.NaN)

        if (script.spine.hasParentActor()) {
            script.spine.removeFromParentSlot()
        }

        val ai: (ScriptSpineActor) -> Unit =
            if (script == scriptA) ::thinkA else ::thinkB

        if (script.stopIfCurrent(ai)) {
            script.commandQueue.clear()
            if (script.isRunning) {
                script.commandQueue.finishCurrentCommand()
            }
        }

        script.listeners.clear()
    }

    protected open fun onStart() {}

    protected open fun onFinish() {}

    open fun finish() {
        check(!finished)

        finished = true

        onFinish()

        runTurn(scriptA)
        runTurn(scriptB)
        dispose()
    }

    fun start() {
        launched = true
        val curA = actorA
        val curB = actorB
        if (curA != null && curB != null) {
            scriptA = curA.script as ScriptSpineActor
            scriptB = curB.script as ScriptSpineActor
        }

        scriptA.listeners.clear()
        scriptB.listeners.clear()
        scriptA.listeners.add(scriptB)
        scriptB.listeners.add(scriptA)

        onStart()

        scriptA.injectAI(this, ::thinkA)
        scriptB.injectAI(this, ::thinkB)

        scriptA.onFinishSignal.add {
            // Both handlers record scriptB's cancel state; this one ends the pair when scriptA
            // itself was cancelled.
            isReady = scriptB.isCancelled
            if (!finished) {
                if (scriptA.isCancelled) {
                    finish()
                } else {
                    runTurn(scriptA)
                }
            }
        }

        scriptB.onFinishSignal.add {
            isReady = scriptB.isCancelled
            if (!finished) {
                if (isReady) {
                    finish()
                } else {
                    runTurn(scriptB)
                }
            }
        }

        // For the chosen side, this discards what the actor had queued and ends its current
        // command; NONE leaves both queues as they are.
        when (startMode) {
            StartMode.BOTH -> {
                scriptA.commandQueue.clear()
                scriptB.commandQueue.clear()
                scriptA.commandQueue.finishCurrentCommand()
                scriptB.commandQueue.finishCurrentCommand()
            }

            StartMode.A -> {
                scriptA.commandQueue.clear()
                scriptA.commandQueue.finishCurrentCommand()
            }

            StartMode.B -> {
                scriptB.commandQueue.clear()
                scriptB.commandQueue.finishCurrentCommand()
            }

            StartMode.NONE -> {
            }
        }
    }

    abstract fun thinkA(script: ScriptSpineActor)

    abstract fun thinkB(script: ScriptSpineActor)

    /** The pair has finished and both actors are let go: the scene lets go of what it made. */
    open fun dispose() {}
}
