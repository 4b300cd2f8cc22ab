/*
 * Records the outcome of the latest server check. Success stores the home domain as the working
 * one; failure clears it and logs the home domain together with the error.
 */
package server

import platform.AppContext
import rs.core.RsError
import rs.core.p

/** Which domain the servers answered under: the home domain once it answered, null before or after a failure. */
class DomainChecker {
    private var workingDomain: String? = null

    fun currentDomain(): String? = workingDomain

    fun reportResult(success: Boolean, error: RsError?) {
        workingDomain = if (success) AppContext.homeDomain() else null
        if (!success) p("DomainChecker", "${AppContext.homeDomain()} failed: $error")
    }
}
