package com.zaldera.mail.core.model

/**
 * Which mailbox view is selected: a unified view for a folder role, a single
 * folder, or the flagged messages.
 */
sealed interface MailboxSelector {
    /**
     * The role defaults to INBOX, so Unified() with no argument selects the unified inbox.
     */
    data class Unified(val role: FolderRole = FolderRole.INBOX) : MailboxSelector
    data class InFolder(val folderId: FolderId) : MailboxSelector
    data object Flagged : MailboxSelector
}
