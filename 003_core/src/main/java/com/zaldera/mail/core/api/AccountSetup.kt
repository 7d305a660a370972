package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.ServerConfig

import kotlinx.coroutines.flow.Flow

interface AccountSetup {
    /**
     * Progress arrives as a stream of events.
     */
    fun discover(email: String): Flow<DiscoveryEvent>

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
