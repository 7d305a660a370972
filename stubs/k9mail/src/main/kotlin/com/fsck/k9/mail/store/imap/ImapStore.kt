// Stand-in for the K-9 mail library: the members 1B Mail calls, doing the work through Angus Mail and mime4j.
package com.fsck.k9.mail.store.imap

import com.fsck.k9.mail.ServerSettings
import com.fsck.k9.mail.oauth.OAuth2TokenProvider
import com.fsck.k9.mail.ssl.TrustedSocketFactory
import java.util.concurrent.ConcurrentHashMap

/** An IMAP account: its settings, token source and trust rules; [ImapSession]s connect through it. */
class ImapStore(
    val serverSettings: ServerSettings,
    internal val oauthTokenProvider: OAuth2TokenProvider?,
    internal val trustedSocketFactory: TrustedSocketFactory,
    val name: String,
) {
    private val sessions = ConcurrentHashMap.newKeySet<ImapSession>()

    /** Connects, logs in and lists the folders. */
    fun getFolders(): List<ListEntry> {
        val session = ImapSession(this, name, emptySet())
        try {
            session.open()
            return session.list()
        } finally {
            session.close()
        }
    }

    /** Closes every session opened through this store. */
    fun closeAllConnections() {
        sessions.toList().forEach { it.close() }
    }

    internal fun opened(session: ImapSession) {
        sessions += session
    }

    internal fun closed(session: ImapSession) {
        sessions -= session
    }
}
