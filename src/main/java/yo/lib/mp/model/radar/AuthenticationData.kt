package yo.lib.mp.model.radar

/** The map server's access token, valid for [expiresIn] seconds from [timestamp] (ms since the epoch). */
class AuthenticationData(val accessToken: String, val expiresIn: Long, val timestamp: Long)
