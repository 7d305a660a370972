package com.zaldera.mail.desktop

import com.zaldera.mail.core.api.AccountSyncStatus
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailSync
import com.zaldera.mail.core.api.SyncEvent
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.AttachmentId
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.sync.ImapMailSync
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// Desktop's [MailSync]: the shared [ImapMailSync] behind a one-shot vault gate.
//
// [start] runs [openVault] in [scope] and then starts the inner sync. Once a start has been
// requested, [syncNow] waits for it to finish before syncing. Everything else passes straight
// through to the inner sync; [stop] is never gated.
internal class VaultGatedSync(
    private val inner: ImapMailSync,
    private val scope: CoroutineScope,
    private val openVault: suspend () -> Unit,
) : MailSync {

    /**
     * Completed once after openVault settles and the inner start returns, and never reset, so the
     * gate opens only once.
     */
    private val started = CompletableDeferred<Unit>()

    /**
     * Volatile so a syncNow on another thread sees that a start was requested.
     */
    @Volatile
    private var requested = false

    /** Open the vault, then start sync, in the background. Idempotent. */
    override fun start() {
        if (requested) return
        requested = true
        scope.launch {
            // A failed or cancelled open still starts sync and releases the gate, so a waiting
            // syncNow doesn't hang.
            runCatching { openVault() }
            // Runs after openVault, so the inner sync never starts before the vault open has been
            // attempted.
            inner.start()
            started.complete(Unit)
        }
    }

    override suspend fun syncNow(accountId: AccountId?) {
        // Only waits once start has been requested; without a start this goes straight to the
        // inner sync. After the gate completes, await returns at once.
        if (requested) started.await()
        inner.syncNow(accountId)
    }

    /**
     * Not gated, so stop can run while the vault is still opening.
     */
    override suspend fun stop() = inner.stop()

    override val status: StateFlow<Map<AccountId, AccountSyncStatus>> get() = inner.status

    override val events: SharedFlow<SyncEvent> get() = inner.events

    override suspend fun syncFolder(folderId: FolderId) = inner.syncFolder(folderId)

    override suspend fun loadBody(messageId: MessageId): MessageBody = inner.loadBody(messageId)

    override suspend fun loadAttachment(attachmentId: AttachmentId): Path = inner.loadAttachment(attachmentId)

    override val authProblems: StateFlow<Map<AccountId, MailError.Authentication>> get() = inner.authProblems
}
