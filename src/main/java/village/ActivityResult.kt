/*
 * Declared order is PASS, ACCEPT, REJECT, which the ordinal values follow.
 */
package village

/** A script's answer when asked to take on an activity: take it, refuse it, or leave it to the next script. */
enum class ActivityResult {
    PASS,
    ACCEPT,
    REJECT
}
