package com.zaldera.mail.core.rules

import com.fsck.k9.mail.internet.MimeUtility
import com.fsck.k9.mail.store.imap.ImapSession
import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.CorrespondentLookup
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailSync
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.SortOrder
import com.zaldera.mail.core.sync.ImapGateway
import com.zaldera.mail.core.sync.MessageMapping
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

/**
 * [RuleData] reader backed by the [MailStore] (folders, conversations, bodies),
 * [MailSync.loadBody] for uncached bodies, and [CorrespondentLookup] for known correspondents.
 *
 * - Arbitrary headers (List-Id, X-*…)     → fetched on demand over IMAP through the [ImapGateway].
 * - Body text                             → [body], downloaded via [MailSync.loadBody] when
 *                                           [download] is set and the body isn't stored.
 * - Accounts / folders / correspondents   → [AccountRepository], [MailStore], [CorrespondentLookup].
 */
class StoreRuleData(
    private val accounts: AccountRepository,
    private val store: MailStore,
    private val sync: MailSync?,
    private val gateway: ImapGateway?,
    private val correspondents: CorrespondentLookup?,
) : RuleData {

    override fun accounts(): List<Account> = accounts.accounts.value

    override suspend fun folders(account: AccountId): List<Folder> = store.folders(account).first()

    override suspend fun messages(folder: Folder, limit: Int): List<MessageSummary> =
        store.conversations(
            ConversationQuery(MailboxSelector.InFolder(folder.id), null, false, false, false, SortOrder.NEWEST_FIRST, false),
            limit = limit,
        ).first().map { it.latest }

    override suspend fun headers(
        folder: Folder,
        messages: List<MessageSummary>,
        names: Set<String>,
    ): Map<MessageId, Map<String, List<String>>> {
        val gw = gateway ?: return emptyMap()
        // Only names made of letters, digits, '-' and '_' are requested; anything else is
        // dropped so it can't break the IMAP field list.
        val fields = names.map { it.trim() }
            .filter { f -> f.isNotEmpty() && f.all { it.isLetterOrDigit() || it == '-' || it == '_' } }
            .map { it.uppercase() }
        // Messages without a UID can't be fetched over IMAP and are skipped. With duplicate UIDs,
        // the last message wins.
        val byUid = messages.filter { it.uid != null }.associateBy { it.uid!! }
        if (fields.isEmpty() || byUid.isEmpty()) return emptyMap()
        return try {
            gw.onWork(folder.accountId) { session ->
                session.select(folder.serverId, readOnly = true)
                val out = HashMap<MessageId, Map<String, List<String>>>()
                ImapSession.uidSets(byUid.keys).forEach { set ->
                    session.fetchHeaders(set, fields, false, false).forEach { h ->
                        byUid[h.uid]?.let { out[it.id] = parse(h.headerBytes, names) }
                    }
                }
                out
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyMap()
        }
    }

    override suspend fun body(message: MessageSummary, download: Boolean): String? {
        val b = store.body(message.id).first()
            ?: if (download) runCatching { sync?.loadBody(message.id) }
                .onFailure { if (it is CancellationException) throw it }.getOrNull() else null
        // Plain text is preferred. HTML is converted to text only when there is no plain part.
        return b?.plain ?: b?.html?.let(MessageMapping::htmlToText)
    }

    override suspend fun isKnown(email: String): Boolean =
        correspondents?.isKnownCorrespondent(email.lowercase()) ?: false

    companion object {
        /** Unfold-and-decode each named header's occurrences into a value list, keyed by lower-cased name. */
        fun parse(raw: ByteArray?, names: Set<String>): Map<String, List<String>> {
            val msg = raw?.let(MessageMapping::parseHeaders) ?: return emptyMap()
            val out = HashMap<String, List<String>>()
            for (n in names) {
                val values = msg.getHeader(n)
                    .map { MimeUtility.unfoldAndDecode(it).trim() }
                // Names with no occurrences are left out. Names differing only in case share one
                // key, and the later one wins.
                if (values.isNotEmpty()) out[n.lowercase()] = values
            }
            return out
        }
    }
}
