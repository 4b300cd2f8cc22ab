/*
 * Exposes one read-only flag; each implementer decides when it becomes true.
 */
package host

/** An activity that hosts settings screens; they build their content once it [isReady]. */
interface SettingsHost {
    val isReady: Boolean
}
