package com.zaldera.mail.core.api

/**
 * Rule-book storage. [putEntries] commits the given entries over the stored
 * book.
 */
interface SenderBookStore {
    /** Holds the whole book after a successful read; null = nothing fetched yet. */
    suspend fun loadBook(): List<SenderEntry>?

    /** Commits [entries] over the stored book. */
    suspend fun putEntries(entries: List<SenderEntry>)
}
