/*
 * Exposes the YoModel object as a static field Java can read.
 */
package model

import yo.lib.mp.model.YoModel

/** Where the screens reach the model root. */
object ModelHolder {
    @JvmField
    val model = YoModel
}
