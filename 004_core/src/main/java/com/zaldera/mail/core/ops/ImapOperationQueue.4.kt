package com.zaldera.mail.core.ops

import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.sync.PendingGuard
import kotlinx.coroutines.flow.first

/**
 * IMAP operation queue that also acts as a [PendingGuard]: it reports which message ids,
 * source uids and folders still have queued work.
 */
class ImapOperationQueue(
    private val store: MailStore,
    @Volatile private var state: Journal,
    @Volatile private var pendingIds: Set<String>,
    @Volatile private var pendingSourceUids: Map<String, Set<Long>>) : OperationQueue, PendingGuard {

    override fun isPending(id: String): Boolean = id in pendingIds

    /**
     * A folder with no queued work gets an empty set rather than null.
     */
    override fun pendingUids(folderId: FolderId): Set<Long> = pendingSourceUids[folderId.value] ?: emptySet()

    // Folders that queued ops for the account will still create (steps not yet run).
    override fun pendingFolders(accountId: String): List<Folder> =
        state.ops.filter { it.accountId == accountId }.flatMap { o ->
            o.steps.drop(o.nextStep).filterIsInstance<Step.CreateFolder>().map {
                // valueOf throws IllegalArgumentException when the stored role string matches no
                // FolderRole constant, so one bad step fails the whole listing.
                Folder(FolderId(it.folderId), accountId, it.serverId, it.name, FolderRole.valueOf(it.role))
            }
        }
    private fun loc(m: MessageSummary) = Loc(m.id.value, m.folderId.value, m.uid)
    /**
     * Suspends until the store emits once; first() throws NoSuchElementException if the flow
     * completes empty.
     */
    private suspend fun folderOf(id: FolderId): Folder = store.folder(id).first()

}
