/*
 * Keeps one value and announces changes to it through the inherited Signal.
 */
package items

import rs.core.event.Signal

/** A setting item's value: a change dispatches the new value to the listeners. */
class ItemValue<T>(value: T) : Signal<T>() {
    var value: T = value
        set(value) {
            // An equal value (by equals) dispatches nothing; the constructor's value is stored
            // without a dispatch.
            if (field == value) return
            field = value
            dispatch(value)
        }
}
