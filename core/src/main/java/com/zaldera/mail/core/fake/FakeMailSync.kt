/*
 * Simulates mail sync against an in-memory FakeMailStore, with configurable delays in place of
 * network work. Per-account status lives in one StateFlow map that start() fills from the account
 * repository and syncNow() moves through Syncing to Idle. Bodies and attachments are read from the
 * store's current snapshot. deliver() writes a message into the store before announcing it on the
 * events flow, so listeners reacting to NewMail can already read it.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.AccountSyncStatus
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.api.MailSync
import com.zaldera.mail.core.api.MessageRecord
import com.zaldera.mail.core.api.SyncEvent
import com.zaldera.mail.core.api.ThreadingHeaders
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.AttachmentId
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary

import java.nio.file.Files
import java.nio.file.Path
import java.time.Clock

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

public class FakeMailSync(
    private val store: FakeMailStore,
    private val accounts: AccountRepository,
    private val clock: Clock,
    private val delayMs: Long = 600,
    private val attachmentDir: Path? = null,
) : MailSync {

    private val state = MutableStateFlow<Map<AccountId, AccountSyncStatus>>(emptyMap())
    override val status: StateFlow<Map<AccountId, AccountSyncStatus>> = state.asStateFlow()
    /**
     * There is no replay: with no subscribers an emitted event is dropped, and emit suspends only
     * once a subscriber falls 16 events behind.
     */
    private val eventFlow = MutableSharedFlow<SyncEvent>(extraBufferCapacity = 16)
    override val events: SharedFlow<SyncEvent> = eventFlow.asSharedFlow()

    override fun start() {
        // Con `-Donebmail.fakeAuthRequired=N` las primeras N cuentas empiezan en AuthRequired.
        val authRequired = System.getProperty("onebmail.fakeAuthRequired")?.toIntOrNull() ?: 0
        // Replaces the whole map in repository order; with the property set to 2 and three
        // accounts, the first two are AuthRequired and the third is Idle.
        state.value = accounts.accounts.value.mapIndexed { i, a ->
            a.id to if (i < authRequired) AccountSyncStatus.AuthRequired else AccountSyncStatus.Idle(clock.instant())
        }.toMap()
    }

    override suspend fun stop() {}

    override suspend fun syncNow(accountId: AccountId?) {
        // A null id means every account currently in the repository.
        val ids = accountId?.let { listOf(it) } ?: accounts.accounts.value.map { it.id }
        state.update { s -> s + ids.associateWith { AccountSyncStatus.Syncing("Bandeja de entrada", null) } }
        delay(delayMs)
        // Ends Idle even for accounts that were AuthRequired before.
        state.update { s -> s + ids.associateWith { AccountSyncStatus.Idle(clock.instant()) } }
    }

    /**
     * With the default delay this waits 600 / 3 = 200 ms and changes nothing.
     */
    override suspend fun syncFolder(folderId: FolderId) { delay(delayMs / 3) }

    override suspend fun loadBody(messageId: MessageId): MessageBody {
        delay(delayMs / 3)
        return store.state.value.bodies[messageId] ?: throw MailException(MailError.NotFound(null, "body $messageId"))
    }

    override suspend fun loadAttachment(attachmentId: AttachmentId): Path {
        // Scans the attachments of every stored body and takes the first one with a matching id.
        val att = store.state.value.bodies.values.flatMap { it.attachments }.find { it.id == attachmentId }
            ?: throw MailException(MailError.NotFound(null, "attachment $attachmentId"))
        // Without attachmentDir, each call creates a fresh temporary directory.
        val dir = attachmentDir ?: Files.createTempDirectory("1bmail-fake")
        val p = dir.resolve(att.fileName)
        // Overwrites any existing file of that name with placeholder text.
        Files.writeString(p, "Adjunto de ejemplo de 1B Mail: ${att.fileName}\n")
        return p
    }

    /** Inyecta un correo nuevo en el almacén y emite el evento de correo nuevo. */
    public suspend fun deliver(summary: MessageSummary, body: MessageBody) {
        store.upsertMessages(listOf(
            MessageRecord(summary, ThreadingHeaders(
                headerMessageId = summary.headerMessageId, inReplyTo = null, references = emptyList(),
                subject = summary.subject, date = summary.date, participants = listOf(summary.from),
                folderRole = FolderRole.INBOX,
            )),
        ))
        store.putBody(body)
        eventFlow.emit(SyncEvent.NewMail(summary.accountId, listOf(summary)))
    }
}
