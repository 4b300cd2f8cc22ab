/*
 * Global mutable switches kept in one object. It has plain @JvmField vars that Java reads
 * directly, and several getters and properties that only read enabled or timeScale under other
 * names. It also holds two objects: a Flag that signals its changes and a plain Switch.
 */
package nav

import rs.core.event.Signal

/** Switches for debugging and special runs; all off in a normal run, time at its normal pace. */
object DebugFlags {
    /** Debug mode: extra logs and checks, shorter waits. */
    @JvmField
    var enabled = false

    /**
     * isEnabled, debug and isDebug all read enabled, so setting enabled changes every one of them.
     */
    val isEnabled: Boolean
        get() = enabled

    val debug: Boolean
        get() = enabled

    val isDebug: Boolean
        get() = enabled

    @JvmField
    var logEnabled = false

    @JvmField
    var verbose = false

    /** A test build: test ids in place of real ones, no opening scripts. */
    @JvmField
    var isTest = false

    /** Scenes run in a fixed test setup. */
    @JvmField
    var testMode = false

    @JvmField
    var preloadAll = false

    @JvmField
    var paused = false

    @JvmField
    var quiet = false

    @JvmField
    var lowQuality = false

    /** Scripts take their plain, predictable course. */
    @JvmField
    var simpleMode = false

    @JvmField
    var skipHeadTurn = false

    @JvmField
    var scheduleCancelled = false

    @JvmField
    var isTv = false

    @JvmField
    var isKiosk = false

    @JvmField
    var isDemo = false

    @JvmField
    var isExtendedHud = false

    /** How fast scene time runs; 1 is normal. */
    @JvmField
    var timeScale = 1f

    /**
     * getTimeScale, timeSpeed and timeSpeed() all return timeScale.
     */
    fun getTimeScale(): Float = timeScale

    val timeSpeed: Float
        get() = timeScale

    fun timeSpeed(): Float = timeScale

    @JvmField
    var walkSpeed = 1f

    fun walkSpeedFactor(): Float = walkSpeed

    /** Shows the actors' pivot points; listeners hear each change. */
    @JvmField
    val showActorPivots = Flag()

    /** The switch that keeps a wandering actor's schedule from restarting after an exit. */
    @JvmField
    val config = Switch()

    /** A flag that dispatches its new value when it changes. */
    class Flag : Signal<Boolean>() {
        var value = false
            set(value) {
                // Equal values return early, so listeners hear only real changes, each with the
                // new value.
                if (field == value) return
                field = value
                dispatch(value)
            }
    }

    /** A debug switch; [current] is its present state. */
    class Switch {
        /**
         * Off until set; unlike Flag, nothing is told when it changes.
         */
        var isOn = false

        /**
         * Returns the same object, so current().isOn reads and writes this one switch.
         */
        fun current(): Switch = this
    }
}
