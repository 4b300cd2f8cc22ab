/*
 * Keeps the billing model's JSON under one options key, guarded by a dirty flag. invalidate sets
 * the flag, write (called from Options.save) serializes only while it is set, and read restores
 * the model at load.
 */
package yo.lib.mp.model.options

import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionsStorage
import yo.lib.mp.model.YoModel

/** The billing model's state in the options storage, as JSON; written on save once invalidated. */
object BillingOptions {
    private const val KEY = "billing"
    private var isInvalid = false

    fun invalidate() {
        isInvalid = true
    }

    internal fun write() {
        if (!isInvalid) return
        // The flag is cleared before writing, so a second save with no invalidate in between
        // writes nothing.
        isInvalid = false
        // LinkedHashMap keeps the keys in the order writeJson puts them.
        val json = LinkedHashMap<String, JsonElement>()
        YoModel.billingModel.writeJson(json)
        OptionsStorage.setString(KEY, JsonObject(json).toString())
    }

    /** Reads the billing model; with nothing stored, its defaults. */
    internal fun read() {
        YoModel.billingModel.readJson(JsonUtils.parseObject(OptionsStorage.getString(KEY) ?: "{}"))
    }
}
