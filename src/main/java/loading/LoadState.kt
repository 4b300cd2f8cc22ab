/*
 * States a screen load reports, with DEFAULT before any start.
 */
package loading

/** Where a screen's load is: not started, running, done or failed. */
enum class LoadState {
    DEFAULT,
    PROGRESS,
    SUCCESS,
    ERROR,
}
