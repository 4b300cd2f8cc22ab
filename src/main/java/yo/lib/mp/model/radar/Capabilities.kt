package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonObject

/** What the map server offers (its layers and their times), as it answered at [timestamp] (ms since the epoch). */
class Capabilities(val json: JsonObject, val timestamp: Long)
