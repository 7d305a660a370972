package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.OperationId
import kotlinx.coroutines.flow.StateFlow

/**
 * Backend for the Newsletters (unsubscribe) screen. A subscription is identified by member keys;
 * these methods act on the subscriptions for the given keys.
 */
interface NewsletterService {
    /**
     * Currently detected subscriptions; refresh re-detects them while scanning is true. The member
     * keys passed to the methods below identify these subscriptions. Keep the operation ids
     * returned by deleteMail and pass them to undo to reverse the deletion.
     */
    val subscriptions: StateFlow<List<Subscription>>

    /** True while [refresh] is scanning. */
    val scanning: StateFlow<Boolean>

    /** Re-detect subscriptions. */
    suspend fun refresh()

    /** Perform the bulk unsubscribe for [keys] and return the outcome. */
    suspend fun unsubscribe(
        keys: List<String>,
        moveMail: Boolean,
        junkIfStillSending: Boolean,
    ): BulkUnsubscribeResult

    /** Record that the unsubscribe website for [key] was opened. */
    suspend fun websiteOpened(key: String)

    /** Mark [keys] Keep (or clear). */
    suspend fun setKept(keys: List<String>, kept: Boolean)

    /** "Always move to Other" for the senders of [keys]; returns a count. */
    suspend fun alwaysToOther(keys: List<String>): Int

    /** Delete the mail of [keys]; returns the count and the operation ids for undo. */
    suspend fun deleteMail(keys: List<String>): Pair<Int, List<OperationId>>

    /** Undo the operations [ids]. */
    suspend fun undo(ids: List<OperationId>)
}
