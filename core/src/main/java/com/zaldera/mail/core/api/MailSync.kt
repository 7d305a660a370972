package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AttachmentId
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageId
import java.nio.file.Path
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface MailSync {
    /**
     * Status is keyed per account, so one account's state is read independently of the others.
     */
    val status: StateFlow<Map<AccountId, AccountSyncStatus>>
    /**
     * A SharedFlow of discrete sync events, separate from the status snapshot.
     */
    val events: SharedFlow<SyncEvent>

    /** Accounts with an authentication problem; empty by default. */
    val authProblems: StateFlow<Map<AccountId, MailError.Authentication>> get() = NO_AUTH_PROBLEMS

    /** Begin background sync for all accounts. */
    fun start()

    /** Stop all background sync. */
    suspend fun stop()

    /** Trigger an immediate sync of an account (or all). */
    suspend fun syncNow(accountId: AccountId? = null)

    /** Sync a single folder now. */
    suspend fun syncFolder(folderId: FolderId)

    /** Fetch (if needed) and return the body. */
    suspend fun loadBody(messageId: MessageId): MessageBody

    /** Load an attachment; returns a file path. */
    suspend fun loadAttachment(attachmentId: AttachmentId): Path
}

/**
 * Shared default for authProblems. It is never updated, so implementations that don't override
 * authProblems always report an empty map.
 */
val NO_AUTH_PROBLEMS: StateFlow<Map<AccountId, MailError.Authentication>> =
    MutableStateFlow(emptyMap())
