/*
 * Answers searches by scanning every message in the store's current state on each call instead of
 * keeping an index, so index and remove do nothing. search narrows messages by each optional query
 * field, keeps those whose text holds every query word, and returns them newest first. All text
 * comparisons go through norm.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.SearchHit
import com.zaldera.mail.core.api.SearchIndex
import com.zaldera.mail.core.api.SearchQuery
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import java.text.Normalizer
import java.time.ZoneId

/**
 * A [SearchIndex] over the fake store, evaluating the [SearchQuery] directly against
 * message fields.
 */
class FakeSearchIndex(private val store: FakeMailStore) : SearchIndex {

    override suspend fun search(query: SearchQuery, limit: Int): List<SearchHit> {
        val s = store.state.value
        // Blank text yields no words, and all() over an empty list is true, so then only the field
        // filters decide.
        val text = norm(query.text).split(Regex("\\s+")).filter { it.isNotBlank() }

        return s.messages.values.asSequence()
            .filter { m ->
                query.accountId == null || m.accountId == query.accountId
            }
            .filter { m ->
                query.folderId == null || m.folderId == query.folderId
            }
            .filter { m ->
                query.hasAttachments?.let { m.hasAttachments == it } ?: true
            }
            .filter { m ->
                query.flagged?.let { m.flags.flagged == it } ?: true
            }
            .filter { m ->
                query.unread?.let { !m.flags.seen == it } ?: true
            }
            .filter { m -> query.from == null || norm(m.from.toString()).contains(norm(query.from)) }
            .filter { m ->
                query.to == null || m.to.any { norm(it.toString()).contains(norm(query.to)) }
            }
            .filter { m ->
                val zone = ZoneId.systemDefault()
                // Dates compare as calendar days in the system zone: after is inclusive and before
                // exclusive, so after and before both on the 5th match nothing.
                val date = m.date.atZone(zone).toLocalDate()
                (query.after == null || !date.isBefore(query.after)) &&
                    (query.before == null || date.isBefore(query.before))
            }
            .mapNotNull { m ->
                val body = s.bodies[m.id]?.plain.orEmpty()
                val hay = norm(
                    listOf(m.subject, m.from.toString(), m.to.joinToString(), m.preview, body)
                        .joinToString(" ")
                )
                // The score is the word count, the same for every hit, so order comes only from
                // the date sort.
                if (text.all { hay.contains(it) }) SearchHit(m, m.preview, text.size.toDouble()) else null
            }
            .sortedByDescending { it.message.date }
            .take(limit)
            .toList()
    }

    override suspend fun index(message: MessageSummary, bodyText: String?) = Unit
    override suspend fun remove(ids: Collection<MessageId>) = Unit

    /**
     * Addresses are deduplicated by lowercased email, keeping the first one seen; a prefix matches
     * the email start or the start of any space-separated name word.
     */
    override suspend fun suggestPeople(prefix: String, limit: Int): List<Address> {
        val p = norm(prefix)
        return store.state.value.messages.values
            .flatMap { m -> listOf(m.from) + m.to + m.cc }
            .distinctBy { it.email.lowercase() }
            .filter { a ->
                norm(a.email).startsWith(p) || norm(a.name.orEmpty()).split(' ').any { it.startsWith(p) }
            }
            .take(limit)
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, which \p{M} removes, so
     * "É" becomes "e".
     */
    private fun norm(s: String): String = Normalizer
        .normalize(s.lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "")
}
