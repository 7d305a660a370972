package com.zaldera.mail.core.pro.inbox

import com.fsck.k9.mail.store.imap.ImapSession
import com.zaldera.mail.core.pro.ProMime
import com.zaldera.mail.core.sync.FolderRoles
import java.time.Clock
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The state folder: background-agent state kept as plain messages in a dedicated IMAP folder.
 *
 * - every message is addressed From/To `noreply@1bmail.invalid` with `Subject: 1B Mail state (<key>)`;
 * - the [HEADER] carries the state key and is both searched for and checked again on the client.
 *
 * The domain is `.invalid`: it can never collide with a real user's address.
 */
object StateFolder {

    const val HEADER = "X-1B-State"
    const val FROM = "noreply@1bmail.invalid"

    /**
     * The state-folder path: the first listed folder that [FolderRoles] recognises as the state folder.
     * When absent and [create] is set, a folder named `1B Mail` is created and its path returned.
     * Null only when absent and [create] is false.
     */
    fun path(s: ImapSession, create: Boolean): String? {
        val folders = s.list()
        folders.firstOrNull { FolderRoles.isStateFolder(it.name) }?.let { return it.name }
        if (!create) return null
        // Only when EVERY non-INBOX folder on this account is nested under one prefix (INBOX.x / INBOX/x)
        // is the folder created inside it; anything else — including zero siblings — lands at the top level.
        val children = folders.filter { !it.name.equals("INBOX", true) }
        // Worked example: with INBOX, INBOX.Sent and INBOX.Trash the prefix is "INBOX.", giving
        // "INBOX.1B Mail". A mixed list such as INBOX.Sent plus Archive gives no prefix, so the
        // name is "1B Mail".
        val prefix = listOf("INBOX.", "INBOX/").firstOrNull { p -> children.isNotEmpty() && children.all { it.name.startsWith(p) } }
            .orEmpty()
        val name = prefix + "1B Mail"
        s.create(name)
        return name
    }

    data class Message(val uid: Long, val body: String)

    /**
     * Every undeleted message in [folder] whose `X-1B-State` header equals [state]: HEADER-search, then
     * client-verify the parsed header (defense against server-side substring over-match). The body is the
     * trimmed plain text, empty when there is none. [folder] must exist.
     */
    fun read(s: ImapSession, folder: String, state: String): List<Message> {
        s.select(folder)
        val hits = s.uidSearch("UNDELETED HEADER $HEADER \"$state\"")
        return hits.mapNotNull { uid ->
            val raw = s.fetchSections(uid, listOf("")).values.firstOrNull() ?: return@mapNotNull null
            val mime = ProMime.parse(raw) ?: return@mapNotNull null
            // The trailing CRLF that write adds after the body is removed here by trim. A hit that
            // cannot be fetched or parsed is skipped rather than failing the whole read.
            if (ProMime.header(mime, HEADER) == state) Message(uid, ProMime.plainText(mime)?.trim() ?: "") else null
        }
    }

    /**
     * Replace [state]'s state message with one carrying [body]: APPEND the new message marked \Seen
     * (skipped when [body] is null), THEN delete + expunge [old] — in that order, so an interruption
     * mid-way can only leave a duplicate, never a lost record. [folder] must exist ([path] with create=true).
     */
    fun write(s: ImapSession, folder: String, state: String, body: String?, old: Collection<Long>, clock: Clock = Clock.systemUTC()) {
        if (body != null) {
            val message = buildString {
                append("From: 1B Mail <$FROM>\r\n")
                append("To: 1B Mail <$FROM>\r\n")
                append("Subject: 1B Mail state ($state)\r\n")
                append("$HEADER: $state\r\n")
                append("Date: ${DateTimeFormatter.RFC_1123_DATE_TIME.format(clock.instant().atZone(ZoneOffset.UTC))}\r\n")
                append("MIME-Version: 1.0\r\n")
                append("Content-Type: text/plain; charset=utf-8\r\n")
                append("Content-Transfer-Encoding: 8bit\r\n")
                append("\r\n")
                append(body).append("\r\n")
            }
            // Stored already \Seen, so state messages do not count as unread mail.
            s.append(folder, message.toByteArray(Charsets.UTF_8), listOf("\\Seen"))
        }
        // When body is null and old is not empty, the record is deleted outright. When both are
        // empty, nothing happens.
        if (old.isNotEmpty()) {
            // The appended message's UIDs are never added to old, so it survives the expunge. The
            // store and expunge act on the selected mailbox, and APPEND does not select it.
            s.select(folder)
            s.store(old, listOf("\\Deleted"), true)
            s.expunge(old)
        }
    }
}
