/*
 * Supplies the URL scheme and the persistent installation id used when building server URLs.
 */
package server

import java.util.UUID
import yo.core.options.OptionsStorage

/** How the app's servers are asked: over https, naming this installation by its client id. */
object ServerConfig {
    fun protocolPrefix(): String = "https://"

    /** A random id made on first use and kept in the options. */
    fun clientId(): String = OptionsStorage.getString(CLIENT_ID)
        ?: UUID.randomUUID().toString().also { OptionsStorage.setString(CLIENT_ID, it) }

    /**
     * Option key under which the generated id is kept across launches.
     */
    private const val CLIENT_ID = "client_id"
}
