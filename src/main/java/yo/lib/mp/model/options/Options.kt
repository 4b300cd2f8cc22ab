package yo.lib.mp.model.options

import rs.core.event.Signal

/**
 * The options of the model ([yo.lib.mp.model.YoModel.options]): most are written to the options
 * storage as they are set; [save] writes the ones kept in the model (the billing state) and tells
 * [onChange], which dispatches the options.
 */
class Options {
    val onChange = Signal<Any>()

    /** Reads what the model keeps from the options storage. */
    fun load() {
        BillingOptions.read()
    }

    fun save() {
        BillingOptions.write()
        onChange.dispatch(this)
    }
}
