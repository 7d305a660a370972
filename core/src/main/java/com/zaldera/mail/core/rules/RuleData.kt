package com.zaldera.mail.core.rules

import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary

/// Raw inputs the rule evaluator needs per message.
interface RuleData {
    /**
     * Unlike every other member here this does not suspend, so callers may use it outside a
     * coroutine.
     */
    fun accounts(): List<Account>

    /** Folders of an account. */
    suspend fun folders(account: AccountId): List<Folder>

    /** Message rows of `folder`, capped at [limit]. */
    suspend fun messages(folder: Folder, limit: Int): List<MessageSummary>

    /** Header values for `names` grouped by message id, for the given
     *  messages of one folder. */
    suspend fun headers(folder: Folder, messages: List<MessageSummary>, names: Set<String>): Map<MessageId, Map<String, List<String>>>

    /** Body text of [message]; [download] allows fetching it. */
    suspend fun body(message: MessageSummary, download: Boolean): String?

    /** Known sender? */
    suspend fun isKnown(email: String): Boolean
}
