package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary

/**
 * Message search index with scored hits. Also serves people autocomplete.
 */
interface SearchIndex {
    /**
     * limit caps how many hits come back, at most 200 by default.
     */
    suspend fun search(query: SearchQuery, limit: Int = 200): List<SearchHit>
    /**
     * A null bodyText indexes the message from its summary alone.
     */
    suspend fun index(message: MessageSummary, bodyText: String?)
    suspend fun remove(ids: Collection<MessageId>)
    /** People autocomplete. */
    suspend fun suggestPeople(prefix: String, limit: Int = 8): List<Address>
}
