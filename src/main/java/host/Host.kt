/*
 * Returns the single YoModel object, the same instance on every call.
 */
package host

import yo.lib.mp.model.YoModel

/** The app's host of the model, as the migration tasks reach it. */
object Host {
    fun getModel(): YoModel = YoModel
}
