/*
 * Holds almost no state itself: load and save hand off to BillingOptions, and isRestricted asks
 * the licence manager each time it is called.
 */
package yo.lib.mp.model.options

import rs.core.event.Signal
import yo.lib.mp.model.YoModel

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

    /** Whether the app shows only its plain looks: while it runs free, its licence not bought. */
    fun isRestricted(): Boolean = YoModel.licenseManager.isFree()

    fun save() {
        BillingOptions.write()
        // Dispatched on every save, even when BillingOptions.write found nothing to write.
        onChange.dispatch(this)
    }
}
