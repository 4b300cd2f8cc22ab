/*
 * A script command whose only behaviour of its own is to describe itself as wait.
 */
package dogstate

import actor.command.ScriptCommand

/**
 * The dog waits where it is, doing nothing, until something else finishes this command (as a
 * pair scene does when it starts).
 */
class WaitState : ScriptCommand() {
    override fun describe() = "wait"
}
