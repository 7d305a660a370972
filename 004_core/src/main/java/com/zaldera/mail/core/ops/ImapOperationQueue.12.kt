package com.zaldera.mail.core.ops

import com.fsck.k9.mail.store.imap.ImapSession
import com.zaldera.mail.core.api.MailOperation
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.sync.ImapGateway
import com.zaldera.mail.core.sync.PendingGuard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class ImapOperationQueue(
    private val writer: MailStoreWriter,
    private val gateway: ImapGateway,
    private val scope: CoroutineScope,
) : OperationQueue, PendingGuard {
    /**
     * Unknown keys are ignored on read, and polymorphic types are tagged in a "type" field.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false; classDiscriminator = "type" }

    private suspend fun planMoveTo(acc: String, steps: MutableList<Step>, items: List<MessageSummary>,
                                   role: FolderRole?, explicit: Folder?) {
        // An explicit target is used as is; otherwise the role folder is looked up and created if missing.
        val (target, create) = explicit?.let { it to false } ?: gateway.roleFolder(acc, role!!)
        if (create) steps += Step.CreateFolder(target.id, target.serverId, target.name, target.role.name)
        // Messages already in the target are skipped; if none remain, no Move step or local update
        // is added, though a CreateFolder step may already be.
        val moving = items.filter { it.folderId != target.id }
        if (moving.isEmpty()) return
        steps += Step.Move(moving.map(::loc), target.id, target.serverId)
        val ids = moving.map { it.id }.toSet()
        // The local copy is updated at planning time, before the server move runs.
        writer.updateMessages(ids) { it.copy(folderId = target.id) }
    }

    private suspend fun executeGroup(items: List<Loc>): Map<Folder, List<Pair<Loc, Long>>> {
        // Insertion order keeps folders in the order they first appear.
        val byFolder = LinkedHashMap<Folder, MutableList<Pair<Loc, Long>>>()
        items.forEach { l ->
            val uid = resolve(l) ?: return@forEach
            folderOf(FolderId(l.folderId))?.let { byFolder.getOrPut(it) { mutableListOf() }.add(l to uid) } }
        return byFolder
    }

    private fun ImapSession.selectRw(f: Folder, uids: Collection<Long> = emptyList()) {
        // Keeps the current read-write selection of the same mailbox; a NOOP refreshes it when the
        // UIDNEXT is unknown or some UID is not below it. Any other state selects the mailbox again.
        val s = selected
        if (s != null && s.name == f.serverId && !s.readOnly) {
            if (uids.isNotEmpty() && (s.uidNext <= 0L || uids.max() >= s.uidNext)) noop()
        } else {
            select(f.serverId, false)
        }
    }

    /**
     * Each helper casts op, so a different operation type throws ClassCastException.
     */
    private fun planSeenUpdate(op: MailOperation, m: MessageSummary) = m.copy(flags = m.flags.copy(seen = (op as MailOperation.SetSeen).seen))
    private fun planFlaggedUpdate(op: MailOperation, m: MessageSummary) = m.copy(flags = m.flags.copy(flagged = (op as MailOperation.SetFlagged).flagged))
    private fun planPinnedUpdate(op: MailOperation, m: MessageSummary) = (op as MailOperation.SetPinned).let {
        m.copy(flags = m.flags.copy(keywords = if (it.pinned) m.flags.keywords + "\$Pinned" else m.flags.keywords - "\$Pinned"), pinned = it.pinned) }
    private fun planTabUpdate(op: MailOperation, m: MessageSummary) = m.copy(tab = (op as MailOperation.SetTab).tab)
    private fun planKeywordUpdate(op: MailOperation, m: MessageSummary) = (op as MailOperation.SetKeyword).let {
        m.copy(flags = m.flags.copy(keywords = if (it.add) m.flags.keywords + it.keyword else m.flags.keywords - it.keyword)) }

    private fun revertLocalSnapshot(snaps: Map<String, SummarySnap>, executed: Boolean,
                                    moved: Set<String>, m: MessageSummary): MessageSummary {
        val old = snaps[m.id.value]?.toModel() ?: return m
        // Once the operation has executed, a moved message's old UID no longer applies, so it is
        // cleared instead of restored.
        return m.copy(folderId = old.folderId, uid = if (executed && m.id.value in moved) null else old.uid,
            flags = old.flags, pinned = old.pinned, tab = old.tab) }

    // Keeps a live worker for the account, or starts a new one with a conflated wake-up channel.
    private fun wakeLambda(accountId: String, key: String, cur: Pair<Job, Channel<Unit>>?): Pair<Job, Channel<Unit>> =
        if (cur != null && cur.first.isActive) cur else {
            // Wake-ups sent before the worker reads collapse into one.
            val ch = Channel<Unit>(Channel.CONFLATED)
            scope.launch { wakeWorker(accountId, ch) } to ch
        }
}
