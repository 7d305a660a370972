package com.zaldera.mail.core.ops

import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.OperationJournal
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.sync.ImapGateway
import com.zaldera.mail.core.sync.PendingGuard
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ImapOperationQueue(
    private val store: MailStore,
    private val writer: MailStoreWriter,
    private val gateway: ImapGateway,
    private val journal: OperationJournal,
) : OperationQueue, PendingGuard {

    private val lock: Mutex = Mutex()

    @Volatile
    private var state: Journal = runBlocking { journal.load() ?: Journal() }

    /**
     * Records the new UIDs of moved messages, drops local copies that clash with them and
     * cleans up moved messages whose UID is still unknown before re-syncing the target folder.
     */
    private suspend fun afterMove(step: Step.Move) {
        val target = FolderId(step.targetFolderId)
        val uids = step.result ?: emptyMap()
        val newUids = HashMap<String, Long>()
        val vanished = mutableListOf<MessageId>()
        for (item in step.items) {
            // Result keys are old UIDs as strings; an item with no old UID or no mapping counts as
            // vanished.
            val newUid = item.uid?.let { uids[it.toString()] }
            if (newUid != null) newUids[item.messageId] = newUid else vanished += MessageId(item.messageId)
        }
        lock.withLock {
            val current = state
            val resolved = (current.resolved + newUids.mapValues { (id, uid) -> Loc(id, step.targetFolderId, uid) })
                .entries.toList().takeLast(5000).associate { it.key to it.value }
            state = current.copy(resolved = resolved)
            save()
        }
        if (newUids.isNotEmpty()) {
            val taken = writer.messageIdsByUid(target)
            // A clash is another message in the target already holding that UID; it is removed so
            // no two local messages share one UID.
            val colliding = newUids.filter { (id, uid) ->
                val holder = taken[uid]?.value
                holder != null && holder != id
            }.keys
            if (colliding.isNotEmpty()) writer.removeMessages(colliding.map { MessageId(it) })
            writer.updateMessages(newUids.keys.filter { it !in colliding }.map { MessageId(it) }) { msg ->
                val newUid = newUids[msg.id.value]!!
                msg.copy(folderId = FolderId(step.targetFolderId), uid = newUid)
            }
        }
        if (vanished.isEmpty()) return
        // Only copies already moved locally but still lacking a UID are dropped.
        val orphaned = vanished.filter { id -> val m = store.message(id).first(); m != null && m.folderId == target && m.uid == null }
        if (orphaned.isNotEmpty()) writer.removeMessages(orphaned)
        // Re-sync fetches the moved messages whose new UID stayed unknown.
        gateway.requestFolderSync(target)
    }
}
