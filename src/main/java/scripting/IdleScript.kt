/*
 * Lets a running script report whether its actor is free for other work.
 */
package scripting

/** A script that may be idle: while it is, its actor may be given other work. */
interface IdleScript {
    val idle: Boolean
}
