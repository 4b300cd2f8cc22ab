/*
 * Holds one location id, read from and written to JSON under the key "locationId", and runs the
 * Diagnostics check whenever the id is set or written.
 */
package app.geolocation

import json.JsonUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import nav.Diagnostics

class LocationIdHolder {
    private var updating = false

    var locationId: String? = null
        private set

    private fun flushDiagnostics() {
        if (updating) {
            return
        }

        Diagnostics.getInstance().check()
    }

    fun loadFromJson(json: JsonObject?): Boolean {
        if (json == null) {
            return false
        }

        // The updating flag suppresses both checks during the load, so loading runs no check at
        // all.
        updating = true
        flushDiagnostics()
        setLocationId(JsonUtils.getString(json, "locationId"))
        updating = false
        return true
    }

    fun setLocationId(id: String?) {
        this.locationId = id
        flushDiagnostics()
    }

    fun writeTo(parent: MutableMap<String, JsonElement>) {
        flushDiagnostics()
        JsonUtils.putString(parent, "locationId", this.locationId)
    }
}
