package com.zaldera.mail.desktop

import com.zaldera.mail.auth.secrets.RealSecretVault
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.send.ImapMailSender
import com.zaldera.mail.engine.DesktopEngine
import com.zaldera.mail.store.SqliteStore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Composition roots exposed to the UI. The optional parts stay null when not
 * available.
 */
class AppRuntime(
    val services: MailServices,
    val sqlite: SqliteStore? = null,
    val vault: RealSecretVault? = null,
    val engine: DesktopEngine? = null,
    val sender: ImapMailSender? = null,
    /** Releases owned resources when [close] is called. */
    private val onClose: suspend () -> Unit = {},
) {
    @Volatile private var closed = false

    /** Gracefully close owned engine/persistence resources before JVM exit. */
    @Synchronized
    fun close() {
        // Checked under the monitor, so onClose runs at most once, even after a timeout.
        if (closed) return
        closed = true
        // Blocks the caller for up to 5 seconds. On timeout onClose is cancelled and the result
        // ignored.
        runBlocking {
            // A stuck close must not block JVM exit.
            withTimeoutOrNull(5_000) { onClose() }
        }
    }
}
