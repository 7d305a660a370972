/*
 * Classifies folders by purpose; only TRASH and JUNK report excludedFromThreads as true.
 */
package com.zaldera.mail.core.model

enum class FolderRole {
    INBOX,
    DRAFTS,
    SENT,
    ARCHIVE,
    JUNK,
    TRASH,
    ALL,
    FLAGGED,
    OUTBOX,
    REGULAR;

    val excludedFromThreads: Boolean get() = this == TRASH || this == JUNK
}
