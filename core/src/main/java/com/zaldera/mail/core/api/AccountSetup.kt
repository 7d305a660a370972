package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.ServerConfig

import kotlinx.coroutines.flow.Flow

interface AccountSetup {
    /**
     * Progress arrives as a stream of events.
     */
    fun discover(email: String): Flow<DiscoveryEvent>

    /** Runs [discover] to the end, handing each step to [onStep]; the config found, or null. */
    suspend fun discover(email: String, onStep: (DiscoveryEvent.Step) -> Unit): DiscoveredConfig? {
        var found: DiscoveredConfig? = null
        discover(email).collect { e ->
            when (e) {
                is DiscoveryEvent.Step -> onStep(e)
                is DiscoveryEvent.Finished -> found = e.config
            }
        }
        return found
    }

    /**
     * Checks both servers with the same [secret], which may be null.
     */
    suspend fun test(incoming: ServerConfig, outgoing: ServerConfig, secret: String?): ConnectionTestResult

    /**
     * Accepts [host]:[port]'s certificate by pinning its [sha256Fingerprint]. Returns false if
     * not supported by this implementation, which is the default.
     */
    suspend fun trustCertificate(host: String, port: Int, sha256Fingerprint: String): Boolean = false
}
