/*
 * Each get() builds a fresh session from ServerConfig's current client id; the constructor is
 * private.
 */
package net

import server.ServerConfig

/** Who asks the app's servers: this installation, by its client id. */
class ServerSession private constructor(val clientId: String) {
    companion object {
        @JvmStatic
        fun get(): ServerSession = ServerSession(ServerConfig.clientId())
    }
}
