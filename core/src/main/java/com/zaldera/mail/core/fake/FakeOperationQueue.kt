package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.MailOperation
import com.zaldera.mail.core.api.MessageRecord
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.api.PendingOperation
import com.zaldera.mail.core.api.ThreadingHeaders
import com.zaldera.mail.core.api.UndoableOperation
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.OperationId
import java.time.Clock
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Implementación de [OperationQueue] respaldada por [FakeMailStore].
 *
 * - **Sin cola pendiente**: las operaciones se aplican directamente sobre el
 *   store; `pending` emite siempre una lista vacía.
 * - **Undo por snapshot**: antes de aplicar, se capturan los `MessageSummary`
 *   afectados; `undo` los restaura vía [FakeMailStore.upsertMessages].
 */
class FakeOperationQueue(
    private val store: FakeMailStore,
    private val clock: Clock,
) : OperationQueue {

    private val counter = AtomicLong()

    /** Snapshots pre-operación indexados por id, para poder deshacer. */
    private val snapshots = mutableMapOf<OperationId, List<MessageSummary>>()

    private val undoable = MutableStateFlow<UndoableOperation?>(null)
    override val lastUndoable: StateFlow<UndoableOperation?> = undoable.asStateFlow()

    override val pending: StateFlow<List<PendingOperation>> =
        MutableStateFlow<List<PendingOperation>>(emptyList()).asStateFlow()

    private fun roleFolder(accountId: AccountId, role: FolderRole) =
        store.state.value.folders.values
            .firstOrNull { it.accountId == accountId && it.role == role }?.id

    override suspend fun enqueue(op: MailOperation): OperationId {
        require(op.messageIds.isNotEmpty()) { "operación sin mensajes" }

        // Ids missing from the store are skipped, so undo restores only messages that existed
        // beforehand.
        val before = op.messageIds.mapNotNull { store.state.value.messages[it] }
        if (op is MailOperation.Move) {
            // Move has one target folder, so every found message must belong to the same account.
            require(before.map { it.accountId }.distinct().size <= 1) { "Move entre cuentas" }
        }

        // Ids run "op-1", "op-2" and so on, unique within this instance.
        val id = OperationId("op-${counter.incrementAndGet()}")
        snapshots[id] = before

        when (op) {
            is MailOperation.SetSeen ->
                store.updateMessages(op.messageIds) { it.copy(flags = it.flags.copy(seen = op.seen)) }

            is MailOperation.SetFlagged ->
                store.updateMessages(op.messageIds) { it.copy(flags = it.flags.copy(flagged = op.flagged)) }

            is MailOperation.SetPinned ->
                store.updateMessages(op.messageIds) { it.copy(pinned = op.pinned) }

            is MailOperation.Move ->
                store.updateMessages(op.messageIds) { it.copy(folderId = op.target, tab = null) }

            is MailOperation.Archive -> store.updateMessages(op.messageIds) { m ->
                roleFolder(m.accountId, FolderRole.ARCHIVE)?.let { m.copy(folderId = it, tab = null) } ?: m
            }

            is MailOperation.Delete -> if (op.permanent) {
                store.removeMessages(op.messageIds)
            } else {
                store.updateMessages(op.messageIds) { m ->
                    roleFolder(m.accountId, FolderRole.TRASH)?.let { m.copy(folderId = it, tab = null) } ?: m
                }
            }

            is MailOperation.SetJunk -> store.updateMessages(op.messageIds) { m ->
                val role = if (op.junk) FolderRole.JUNK else FolderRole.INBOX
                // With no folder of that role for the account, the message is left unchanged.
                val target = roleFolder(m.accountId, role) ?: return@updateMessages m
                // Al marcarlo como no deseado se le quita la pestaña; al
                // sacarlo de ahí vuelve a FOCUSED.
                m.copy(folderId = target, tab = if (op.junk) null else InboxTab.FOCUSED)
            }

            is MailOperation.SetTab ->
                store.updateMessages(op.messageIds) { it.copy(tab = op.tab) }

            // Copy no modifica el store.
            is MailOperation.Copy -> Unit

            is MailOperation.SetKeyword ->
                store.updateMessages(op.messageIds) { m ->
                    m.copy(flags = m.flags.copy(keywords = if (op.add) m.flags.keywords + op.keyword else m.flags.keywords - op.keyword))
                }
        }

        val permanent = op is MailOperation.Delete && op.permanent
        // A permanent delete clears lastUndoable and keeps no snapshot, because undo refuses it.
        if (permanent) snapshots.remove(id)
        undoable.value = if (permanent) null else UndoableOperation(id, op, clock.instant())
        return id
    }

    override suspend fun undo(id: OperationId): Boolean {
        // The snapshot is removed before any check, so each id can be undone at most once, and a
        // permanent delete keeps no snapshot, so undo returns false for it.
        val snapshot = snapshots.remove(id) ?: return false
        // The operation is known only while this id is still the latest undoable one; older ids
        // have a null op here and are restored from their snapshot.
        val op = undoable.value?.takeIf { it.id == id }?.operation
        if (op is MailOperation.Delete && op.permanent) return false

        // When the store holds no threading entry for a message, minimal headers are rebuilt from
        // the summary so the record can be reinserted.
        val records = snapshot.map { m ->
            val threading = store.state.value.threading[m.id]
                ?: ThreadingHeaders(
                    headerMessageId = m.headerMessageId,
                    inReplyTo = null,
                    references = emptyList(),
                    subject = m.subject,
                    date = m.date,
                    participants = listOf(m.from),
                    folderRole = FolderRole.INBOX,
                )
            MessageRecord(m, threading)
        }
        store.upsertMessages(records)

        // Only clear it when it still points at this id, so undoing an older operation doesn't
        // hide a newer one.
        if (undoable.value?.id == id) undoable.value = null
        return true
    }
}
