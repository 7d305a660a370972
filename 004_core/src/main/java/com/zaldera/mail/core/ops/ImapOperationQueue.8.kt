package com.zaldera.mail.core.ops

import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.sync.PendingGuard
import kotlinx.coroutines.flow.first

/**
 * Acts as both the queue and the pending guard, so both roles read one shared journal.
 */
class ImapOperationQueue(
    private val store: MailStore,
) : OperationQueue, PendingGuard {

    @Volatile
    private var state: Journal

    // ---- UID resolution ---------------------------------------------------

    /**
     * Current IMAP UID for [loc]: its own, else the resolved location's if it is in the same
     * folder, else the stored message's if that is still in the same folder.
     */
    private suspend fun resolve(loc: Loc): Long? = loc.uid
        ?: state.resolved[loc.messageId]?.takeIf { it.folderId == loc.folderId }?.uid
        ?: store.message(MessageId(loc.messageId)).first()?.takeIf { it.folderId == loc.folderId }?.uid
}
