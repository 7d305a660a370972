package com.zaldera.mail.core.thread

import com.zaldera.mail.core.api.ThreadIndex
import com.zaldera.mail.core.api.ThreadingHeaders
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.MessageId
import java.security.MessageDigest
import java.time.Duration
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * JWZ threading state kept per account. Each account's [AccountThreads]
 * is only used under its own monitor; [assign] and [load] run on
 * [Dispatchers.Default].
 */
class JwzThreadIndex(
    private val subjectWindow: Duration = Duration.ofDays(30),
) : ThreadIndex {

    /**
     * Each account's state is mutated only inside synchronized(state), so different accounts never
     * block each other.
     */
    private val accounts = ConcurrentHashMap<AccountId, AccountThreads>()

    override suspend fun assign(
        accountId: AccountId,
        messages: List<Pair<MessageId, ThreadingHeaders>>,
        ownAddresses: Set<String>,
    ): Map<MessageId, ConversationId> = withContext(Dispatchers.Default) {
        // computeIfAbsent creates at most one state per account, so concurrent callers all lock
        // the same object.
        val state = accounts.computeIfAbsent(accountId) {
            AccountThreads(it, subjectWindow.toMillis())
        }
        synchronized(state) {
            // Own addresses are lowercased with Locale.ROOT so matching does not change with the
            // default locale.
            state.assign(
                messages,
                ownAddresses.mapTo(HashSet()) { it.lowercase(Locale.ROOT) },
            )
        }
    }

    override suspend fun load(
        accountId: AccountId,
        known: List<Pair<MessageId, ThreadingHeaders>>,
        conversations: Map<MessageId, ConversationId>,
    ) = withContext(Dispatchers.Default) {
        val state = AccountThreads(accountId, subjectWindow.toMillis())
        synchronized(state) { state.load(known, conversations) }
        // Published only after it is fully loaded, so readers never see a half-built state; this
        // replaces any existing state for the account.
        accounts[accountId] = state
    }

    override fun forget(accountId: AccountId) {
        accounts.remove(accountId)
    }

    override fun remove(accountId: AccountId, ids: Collection<MessageId>) {
        // Accounts without in-memory state have nothing to update.
        val state = accounts[accountId] ?: return
        synchronized(state) { state.remove(ids) }
    }

    /** True once the account's state is built in memory. */
    fun isLoaded(accountId: AccountId) = accounts.containsKey(accountId)

    companion object {
        /** Derives a stable conversation id from the first 8 bytes of the
         *  SHA-256 of [key]. */
        fun conversationIdFor(accountId: AccountId, key: String): ConversationId {
            // toByteArray() encodes as UTF-8, so the same key gives the same id on every platform.
            val d = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
            var h = 0L
            // Folds the first 8 digest bytes big-endian into a Long; "and 0xFF" stops negative
            // bytes from sign-extending over the higher bytes.
            for (i in 0 until 8) h = (h shl 8) or (d[i].toLong() and 0xFF)
            // Unsigned base 36 avoids a minus sign when the top bit is set; the "t" and "g"
            // prefixes keep these ids apart from Gmail ones.
            return ConversationId("$accountId:t${java.lang.Long.toUnsignedString(h, 36)}")
        }

        /** Conversation id from Gmail's thread id, written as unsigned hex. */
        fun gmailConversationId(accountId: AccountId, thrid: Long) =
            ConversationId("$accountId:g${java.lang.Long.toUnsignedString(thrid, 16)}")

        // Example: " <a@b> " gives "a@b"; null, blank and "<>" give null.
        internal fun cleanId(raw: String?): String? =
            raw?.trim()?.removePrefix("<")?.removeSuffix(">")?.trim()?.takeIf { it.isNotEmpty() }
    }
}
