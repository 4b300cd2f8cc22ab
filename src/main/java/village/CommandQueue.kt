/*
 * Runs a script actor's commands one at a time: commands wait in order, one is current, and update
 * keeps it running and lets advance pull in the next as each finishes. When the list runs out,
 * advance asks the running script for more before falling back to a placeholder EmptyCommand.
 * Every way of adding commands clears script.suspended, and pendingCommands stay out of the run
 * until flushPendingCommands moves them in.
 */
package village

import actor.command.ScriptCommand
import kotlin.reflect.KClass

class CommandQueue(
    private val script: ScriptSpineActor
) {
    val commands = mutableListOf<ScriptCommand>()
    private val pendingCommands = mutableListOf<ScriptCommand>()
    var currentCommand: ScriptCommand =
        EmptyCommand(script)
        private set
    var currentCommandType: KClass<*> = EmptyCommand::class
        private set
    val isEmpty: Boolean
        get() = this.commands.isEmpty()

    /**
     * Returns the last of the leading commands that are instances of type, removing nothing; null
     * when the list is empty or its first command doesn't match.
     */
    fun takeMatchingPrefix(type: KClass<*>): ScriptCommand? {
        val prefix = mutableListOf<ScriptCommand>()
        for (command in commands) {
            if (!type.isInstance(command)) break
            prefix.add(command)
        }
        return prefix.lastOrNull()
    }

    fun addCommand(cmd: ScriptCommand) {
        this.commands.add(cmd)
        script.suspended = false
    }

    fun insertCommands(i: Int, cmds: List<ScriptCommand>) {
        this.commands.addAll(i, cmds)
        script.suspended = false
    }

    fun addCommands(cmds: List<ScriptCommand>) {
        this.commands.addAll(cmds)
        script.suspended = false
    }

    fun addPendingCommand(cmd: ScriptCommand) {
        this.pendingCommands.add(cmd)
        script.suspended = false
    }

    /**
     * By default the pending commands go to the front, ahead of everything queued, in their own
     * order; atEnd appends them instead.
     */
    fun flushPendingCommands(atEnd: Boolean = false) {
        val i = if (atEnd) this.commands.size else 0
        this.commands.addAll(i, this.pendingCommands)
        this.pendingCommands.clear()
        script.suspended = false
    }

    fun finishCurrentCommand() {
        if (!currentCommand.finished) {
            currentCommand.finish()
        }
    }

    fun removeCommands(predicate: (ScriptCommand) -> Boolean = { true }): Boolean =
        commands.removeAll(predicate)

    /** Drops the queued commands that [predicate] picks (as [removeCommands]). */
    fun removeWhere(predicate: (ScriptCommand) -> Boolean): Boolean = removeCommands(predicate)

    
    fun clear() {
        this.commands.clear()
    }

    fun setCurrentCommand(cmd: ScriptCommand) {
        cmd.scene = script
        this.currentCommand = cmd
        // A command that keeps the generic ScriptCommand clazz is typed by its runtime class;
        // onStateChanged sees the new command before execute runs.
        this.currentCommandType = if (cmd.clazz == ScriptCommand::class) {
            cmd::class
        } else {
            cmd.clazz
        }
        script.onStateChanged(this.currentCommand)
        this.currentCommand.execute()
    }

    fun update(delta: Float) {
        // Commands that finish during update hand over at once, so several quick commands can end
        // in one call; the loop stops when a command is still running or advance finds none.
        while (!this.currentCommand.finished && currentCommandType != EmptyCommand::class || advance()) {
            this.currentCommand.update(delta)
            if (!this.currentCommand.finished) {
                break
            }
        }
    }

    fun advance(setLastCommand: Boolean = true): Boolean {
        if (!this.currentCommand.finished) {
            // With setLastCommand false, an unfinished real command keeps running and nothing
            // advances.
            if (setLastCommand == false && this.currentCommandType != EmptyCommand::class) {
                return false
            }
            this.currentCommand.finish()
        }

        while (true) {
            if (this.commands.isEmpty()) {
                if (script.isRunning) {
                    val func = script.currentFunc
                    if (func != null) {
                        func.invoke(script)
                    } else {
                        script.notifyEnter()
                    }
                }
                // If the list is still empty after the refill, EmptyCommand becomes current, set
                // only once so onStateChanged is not repeated.
                if (this.commands.isEmpty()) {
                    if (this.currentCommandType == EmptyCommand::class) {
                        break
                    }
                    this.setCurrentCommand(EmptyCommand(script))
                    return false
                }
            }
            this.setCurrentCommand(this.commands.removeFirst())
            // Commands that finish inside execute are skipped, and the loop takes the next one.
            if (!this.currentCommand.finished) {
                return true
            }
        }
        return false
    }

    private inner class EmptyCommand(script: ScriptSpineActor) : ScriptCommand() {
        private val label = "empty"

        init {
            scene = script
        }

        override fun describe(): String {
            return label
        }
    }

    /** Queues [cmd] after the others ([addCommand]). */
    fun push(cmd: ScriptCommand) = addCommand(cmd)
}
