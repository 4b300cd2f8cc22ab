/*
 * Gives the server domain, reading it from the app context on each call.
 */
package server

import platform.AppContext

/** The domain the app's server hosts are named under ("ugc." + domain...). */
object Hosts {
    fun domain(): String = AppContext.getDomain()
}
