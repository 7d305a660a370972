/*
 * Translates IMAP fetch results (header blocks, flag sets, body structures and fetched section
 * bytes) into the app's storage models. map turns a headers-mode fetch into a MessageRecord with a
 * pending conversation id, plus the header map used for classification. applyServerFlags later
 * folds new flag observations into a stored summary. For bodies, bodyParts picks the parts to
 * render, body decodes their fetched sections, and the remaining parts go to attachments;
 * hasAttachments, bodyParts and attachments all use isAttachment as the shared test.
 */
package com.zaldera.mail.core.sync

import com.fsck.k9.mail.Message
import com.fsck.k9.mail.internet.MessageIdParser
import com.fsck.k9.mail.internet.MimeMessage
import com.fsck.k9.mail.internet.MimeUtility
import com.fsck.k9.mail.internet.OneBMime
import com.fsck.k9.mail.store.imap.FetchedHeader
import com.fsck.k9.mail.store.imap.MimePartInfo
import com.zaldera.mail.core.api.MessageRecord
import com.zaldera.mail.core.api.ThreadingHeaders
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.Attachment
import com.zaldera.mail.core.model.AttachmentId
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.Flags
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.thread.Subjects
import java.time.Duration
import java.time.Instant

/**
 * Pure translation from IMAP fetch results to storage models. Nothing here touches a
 * socket.
 */
object MessageMapping {
    /**
     * A message's identity: folder + UIDVALIDITY + UID.
     */
    fun messageId(folder: Folder, uidValidity: Long, uid: Long): MessageId =
        MessageId("${folder.id.value}:$uidValidity:$uid")

    fun isInboxLike(role: FolderRole): Boolean = role == FolderRole.INBOX

    val DEFAULT_TAB: InboxTab = InboxTab.FOCUSED

    /**
     * The part id follows the last '|', for example message "inbox:7:42" and part "1.2" give
     * "inbox:7:42|1.2", which parseAttachmentId splits back.
     */
    fun attachmentId(messageId: MessageId, partId: String): AttachmentId =
        AttachmentId("${messageId.value}|$partId")

    /**
     * Splitting at the last '|' keeps message ids that contain '|' intact; an id with no '|' (idx
     * -1) or one starting with it (idx 0) yields null.
     */
    fun parseAttachmentId(id: AttachmentId): Pair<MessageId, String>? {
        val idx = id.value.lastIndexOf('|')
        if (idx <= 0) return null
        return MessageId(id.value.substring(0, idx)) to id.value.substring(idx + 1)
    }

    /**
     * Message-Id / References header → list of ids without angle brackets. K-9's
     * strict list parser fails whole-line on a single malformed id (real-world mail
     * has spaces inside brackets); fall back to scanning bracketed tokens so one bad
     * id can't drop the entire reference chain.
     */
    fun parseIds(raw: String?): List<String> {
        // Null and blank input both give an empty list rather than reaching the parser.
        raw ?: return emptyList()
        if (raw.isBlank()) return emptyList()
        // Folded header lines are flattened to spaces before parsing, so the fallback regex never
        // meets a line break inside the value.
        val clean = raw.replace("\r\n", " ").replace("\n", " ")
        return try {
            MessageIdParser.parseList(clean).map { it.trim('<', '>') }
        } catch (e: Exception) {
            // If the strict parser throws, only bracketed tokens without whitespace or nested
            // brackets are kept, so "<a@x> <b c@y> <d@z>" yields [a@x, d@z].
            ID_REGEX.findAll(clean).map { it.groupValues[1] }.toList()
        }
    }

    private val ID_REGEX = Regex("<([^<>\\s]+)>")

    /**
     * Decode a fetched header block into a MimeMessage. Header blocks with 8-bit
     * bytes that are not valid UTF-8 are read as windows-1252 and re-encoded as
     * UTF-8 first.
     */
    fun parseHeaders(raw: ByteArray): MimeMessage? {
        // A byte below zero means a byte of 0x80 or above, so pure ASCII and valid UTF-8 pass
        // through unchanged; only other 8-bit input is transcoded.
        val bytes = if (raw.any { it < 0 } && !isUtf8(raw)) {
            String(raw, java.nio.charset.Charset.forName("windows-1252")).toByteArray(Charsets.UTF_8)
        } else raw
        // Any parse failure returns null, and map then falls back to empty addresses, an empty
        // subject and the internal date.
        return try {
            MimeMessage.parseMimeMessage(java.io.ByteArrayInputStream(bytes), false)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The decoder from newDecoder reports malformed input by throwing instead of substituting,
     * which is what makes this a validity test.
     */
    private fun isUtf8(b: ByteArray): Boolean = try {
        Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(b)); true
    } catch (e: java.nio.charset.CharacterCodingException) { false }

    /** Server flags + Gmail labels → domain [Flags]. */
    fun flags(raw: Set<String>, gmailLabels: List<String> = emptyList()): Flags {
        // Flag matching ignores case, so "\SEEN" and "\Seen" both set seen, while keywords keep
        // their server spelling.
        val lower = raw.map { it.lowercase(java.util.Locale.ROOT) }.toSet()
        fun has(flag: String) = flag in lower
        // Only entries without a leading backslash become keywords, so "$Forwarded" and "$Pinned"
        // appear both as booleans and as keywords.
        val system = raw.filterNot { it.startsWith("\\") }.toSet()
        return Flags(
            seen = has("\\seen"),
            flagged = has("\\flagged"),
            answered = has("\\answered"),
            draft = has("\\draft"),
            forwarded = has("\$forwarded"),
            deleted = has("\\deleted"),
            // Gmail labels are kept as keywords prefixed with "X-GM-LABEL:".
            keywords = system + gmailLabels.map { GMAIL_LABEL_PREFIX + it },
        )
    }

    /** Domain flags → IMAP STORE flag strings. */
    fun imapFlags(f: Flags): List<String> = buildList {
        if (f.seen) add("\\Seen")
        if (f.flagged) add("\\Flagged")
        if (f.answered) add("\\Answered")
        if (f.draft) add("\\Draft")
        if (f.forwarded) add("\$Forwarded")
        // \Deleted is never sent as a flag.
    }

    /**
     * A missing address becomes an empty string, and a blank display name becomes null.
     */
    private fun addr(a: com.fsck.k9.mail.Address): Address =
        Address(a.address ?: "", a.personal?.ifBlank { null })

    /**
     * A null structure, for example when no body structure was fetched, counts as having no
     * attachments.
     */
    fun hasAttachments(structure: MimePartInfo?): Boolean =
        structure?.walk()?.any { !it.isMultipart && isAttachment(it) } ?: false

    /**
     * The checks run in order and the first match decides, for example an application/pdf part
     * with no name or disposition is an attachment, while an unnamed text/calendar part is not.
     */
    fun isAttachment(p: MimePartInfo): Boolean {
        if (p.isMultipart) return false
        // An explicit attachment disposition wins before any type check, so even a Content-ID
        // image marked this way is an attachment.
        if (p.disposition == "attachment") return true
        if (p.mimeType.startsWith("message/")) return true
        // Body text types count only when named and not marked inline, so an unnamed text/html
        // part stays body text.
        if (p.mimeType == "text/plain" || p.mimeType == "text/html") {
            val named = p.fileName != null
            return named && p.disposition != "inline"
        }
        // An image with a Content-ID is treated as inline content referenced from HTML rather than
        // as a file.
        if (p.mimeType.startsWith("image/") && p.contentId != null &&
            p.disposition != "attachment"
        ) return false
        return p.fileName != null || !p.mimeType.startsWith("text/")
    }

    /** Headers-mode fetch → header-derived fields. */
    fun map(
        account: AccountId,
        folder: Folder,
        uidValidity: Long,
        h: FetchedHeader,
        now: Instant,
    ): MappedHeader {
        // All header-derived fields below tolerate a null mime, so a missing or unparsable header
        // block still yields a summary.
        val mime = h.headerBytes?.let { parseHeaders(it) }
        val from = mime?.from?.firstOrNull()?.let(::addr) ?: com.zaldera.mail.core.model.Address("", null)
        val to = mime?.getRecipients(Message.RecipientType.TO)?.map(::addr) ?: emptyList()
        val cc = mime?.getRecipients(Message.RecipientType.CC)?.map(::addr) ?: emptyList()
        val subject = mime?.subject?.trim() ?: ""
        val internalDate = h.internalDate?.toInstant()
        val sentDate = mime?.sentDate?.toInstant()
        // Example: with internal date T, a sent date of T+20h is used, T+30h falls back to T, and
        // with no sent date the internal date is used, or now if that is also missing.
        val date = when {
            sentDate == null -> internalDate ?: now
            // A sent date more than a day after the internal date is not trusted.
            internalDate != null && sentDate.isAfter(internalDate.plus(Duration.ofDays(1))) -> internalDate
            else -> sentDate
        }
        // Only the first id of Message-ID is used, while In-Reply-To below takes the last id
        // across all its header values.
        val messageIdHeader = parseIds(mime?.getHeader("Message-ID")?.firstOrNull()).firstOrNull()
        val inReplyTo = parseIds(mime?.getHeader("In-Reply-To")?.joinToString(" ")).lastOrNull()
        val references = parseIds(mime?.getHeader("References")?.joinToString(" "))

        // The id combines folder id, UIDVALIDITY and UID, so the same UID under a new UIDVALIDITY
        // maps to a different message.
        val id = messageId(folder, uidValidity, h.uid)
        val domainFlags = flags(h.flags, h.gmailLabels)
        val preview = h.preview?.let { cleanPreview(it) } ?: ""
        val hasAtt = hasAttachments(h.structure)
        val summary = MessageSummary(
            id = id,
            accountId = account,
            folderId = folder.id,
            // Placeholder until the conversation is resolved.
            conversationId = ConversationId("${account.value}:pending:${id.value}"),
            uid = h.uid,
            headerMessageId = messageIdHeader,
            from = from,
            to = to,
            cc = cc,
            subject = subject,
            preview = preview,
            date = date,
            flags = domainFlags,
            hasAttachments = hasAtt,
            size = h.size,
            // Pinned when the $Pinned keyword is set.
            pinned = PINNED_KEYWORD in domainFlags.keywords,
        )
        // Only the first value of each listed header is kept, trimmed, and absent headers are left
        // out of the map rather than stored as empty.
        val headerMap = CLASSIFIER_HEADERS.mapNotNull { name ->
            mime?.getHeader(name)?.firstOrNull()?.let { name to it.trim() }
        }.toMap()
        // Participants drop entries with blank emails, such as the placeholder sender used when
        // From is missing.
        val threading = ThreadingHeaders(
            headerMessageId = messageIdHeader,
            inReplyTo = inReplyTo,
            references = references,
            subject = subject,
            date = date,
            participants = (listOf(from) + to + cc).filter { it.email.isNotBlank() },
            folderRole = folder.role,
            gmailThreadId = h.gmailThreadId,
            gmailMessageId = h.gmailMessageId,
            automated = com.zaldera.mail.core.classify.BulkSignals
                .isMachineGenerated(headerMap, from.email.lowercase(), subject) ||
                com.zaldera.mail.core.classify.BulkSignals.isBulk(headerMap) ||
                com.zaldera.mail.core.classify.BulkSignals.isAutomatedSender(from.email.lowercase()),
        )
        return MappedHeader(MessageRecord(summary, threading), headerMap)
    }

    /**
     * Apply a server flag observation to an existing message without touching its
     * other columns. Gmail labels already decoded into keywords are preserved.
     */
    fun applyServerFlags(old: MessageSummary, raw: Set<String>): MessageSummary {
        // Server flag sets carry no Gmail labels, so labels are recovered from the stored keywords
        // by stripping the prefix and are then re-added by flags.
        val labels = old.flags.keywords
            .filter { it.startsWith(GMAIL_LABEL_PREFIX) }
            .map { it.removePrefix(GMAIL_LABEL_PREFIX) }
        val decoded = flags(raw, labels)
        // $Pinned on the server pins; if it was there before and is gone now, unpin;
        // otherwise keep the local value.
        val pinned = when {
            // Example: a summary pinned locally without the keyword stays pinned, but one whose
            // stored keywords held $Pinned is unpinned once the server drops it.
            PINNED_KEYWORD in decoded.keywords -> true
            PINNED_KEYWORD in old.flags.keywords -> false
            else -> old.pinned
        }
        // An unchanged observation returns the same instance instead of a copy.
        return if (decoded == old.flags && pinned == old.pinned) {
            old
        } else {
            old.copy(flags = decoded, pinned = pinned)
        }
    }

    /** Body structure → the HTML and plain-text parts to render. */
    fun bodyParts(structure: MimePartInfo): Pair<List<MimePartInfo>, List<MimePartInfo>> {
        val html = mutableListOf<MimePartInfo>()
        val plain = mutableListOf<MimePartInfo>()
        // Outside multipart/alternative, every readable text part is collected, so a
        // multipart/mixed with two text/plain parts renders both.
        fun visit(p: MimePartInfo) {
            when {
                // Only one html and one plain choice survive from each alternative group, so inner
                // alternatives never render twice.
                p.mimeType == "multipart/alternative" -> {
                    // Keep the last HTML alternative and the first plain-text one.
                    var h: List<MimePartInfo> = emptyList()
                    var t: List<MimePartInfo> = emptyList()
                    for (c in p.children) {
                        when {
                            c.mimeType == "text/plain" && !isAttachment(c) ->
                                if (t.isEmpty()) t = listOf(c)
                            c.mimeType == "text/html" && !isAttachment(c) ->
                                h = listOf(c)
                            // A nested multipart such as multipart/related is resolved with a
                            // fresh bodyParts call; its HTML replaces earlier HTML, but its plain
                            // text is used only if none was found yet.
                            c.isMultipart -> {
                                val (ch, ct) = bodyParts(c)
                                if (ch.isNotEmpty()) h = ch
                                if (t.isEmpty()) t = ct
                            }
                        }
                    }
                    html += h; plain += t
                }
                // Multipart types other than alternative simply recurse into every child in order.
                p.isMultipart -> p.children.forEach(::visit)
                p.mimeType == "text/html" && !isAttachment(p) -> html += p
                p.mimeType == "text/plain" && !isAttachment(p) -> plain += p
            }
        }
        visit(structure)
        return html to plain
    }

    /** Attachments = non-multipart, non-body parts that are attachments or carry a Content-ID. */
    fun attachments(
        messageId: MessageId,
        structure: MimePartInfo,
        bodyPartIds: Set<String>,
    ): List<Attachment> =
        structure.walk()
            .filter { !it.isMultipart && it.partId !in bodyPartIds &&
                (isAttachment(it) || it.contentId != null) }
            .map { p ->
                Attachment(
                    id = attachmentId(messageId, p.partId),
                    messageId = messageId,
                    partId = p.partId,
                    fileName = p.fileName ?: defaultName(p),
                    mimeType = p.mimeType,
                    size = estimateDecodedSize(p),
                    contentId = p.contentId,
                    isInline = !isAttachment(p),
                )
            }
            .toList()

    /**
     * Fallback names are derived from the type, for example "image/svg+xml" gives "image.svg",
     * "message/rfc822" gives "message.eml", and others give "part-1.2".
     */
    private fun defaultName(p: MimePartInfo): String = when {
        p.mimeType.startsWith("message/") -> "message.eml"
        p.mimeType.startsWith("image/") -> "image.${p.mimeType.substringAfter('/').substringBefore('+')}"
        else -> "part-${p.partId}"
    }

    /**
     * Base64 carries 3 bytes per 4 characters, so an encoded size of 4000 is reported as 3000;
     * other encodings report the encoded size.
     */
    private fun estimateDecodedSize(p: MimePartInfo): Long = when (p.encoding) {
        "base64" -> p.size * 3 / 4
        else -> p.size
    }

    /** Raw part bytes + encoding → text (charset follows Content-Type). */
    fun decodeText(raw: ByteArray, part: MimePartInfo): String =
        OneBMime.decodeText(raw, part.encoding, part.charset)

    /**
     * Preview = the first ~200 chars of readable text: prefer text/plain, else strip
     * tags from text/html. Quoted reply lines and signatures are skipped.
     */
    fun previewFrom(plain: String?, html: String?): String {
        // Blank plain text falls through to the HTML conversion, and with neither present the
        // preview is empty.
        val text = plain?.takeIf { it.isNotBlank() } ?: html?.let { htmlToText(it) } ?: return ""
        val lines = mutableListOf<String>()
        for (line in text.lineSequence()) {
            val t = line.trimEnd()
            // Lines stop at the signature delimiter, compared after trailing whitespace is
            // removed.
            if (t == "--" || t == "-- ") break                    // signature starts
            if (t.trimStart().startsWith(">")) continue            // quoted original
            lines += t
            // The line that crosses 600 characters is still kept, giving enough text after space
            // collapsing for the 200-character cut below.
            if (lines.sumOf { it.length } > 600) break
        }
        return Subjects.collapseSpaces(lines.joinToString(" ")).trim().take(200)
    }

    fun cleanPreview(s: String): String =
        Subjects.collapseSpaces(s).trim().take(200)

    /** Coarse HTML → readable text. */
    fun htmlToText(html: String): String {
        // Steps run in a fixed order: script, style, head and title blocks are removed before
        // generic tag stripping, or their text would remain, and break and block-closing tags
        // become newlines before all other tags are dropped.
        var s = html
        // Drop script/style/head bodies entirely.
        s = s.replace(Regex("(?is)<(script|style|head|title)[^>]*>.*?</\\1>"), "")
        s = s.replace(Regex("(?i)<br\\s*/?>"), "\n")
        s = s.replace(Regex("(?i)</(p|div|tr|h[1-6]|li|blockquote|table)>"), "\n")
        // Each list item opening becomes a bullet prefix, and the matching closing tag has already
        // become a newline above.
        s = s.replace(Regex("(?i)<li[^>]*>"), "• ")
        s = s.replace(Regex("(?s)<[^>]+>"), "")
        // Entities are decoded after tag stripping so that "&lt;b&gt;" stays visible as text.
        s = decodeEntities(s)
        // Each line is trimmed, then runs of three or more newlines become one blank line, so
        // stacked block tags do not leave large gaps.
        return s.lines().joinToString("\n") { it.trim() }
            .replace(Regex("\n{3,}"), "\n\n").trim()
    }

    /**
     * Named entities match regardless of case, so "&AMP;" becomes "&", and only the listed names
     * are decoded.
     */
    private fun decodeEntities(s: String): String =
        Regex("&(#[xX]?[0-9a-fA-F]+|[a-zA-Z]+);").replace(s) { m ->
            val e = m.groupValues[1]
            // Invalid or overflowing code points and unknown names leave the original entity text
            // in place, for example "&#x110000;".
            when {
                // Hex references decode by code point, for example "&#x41;" gives "A".
                e.startsWith("#x") || e.startsWith("#X") ->
                    e.substring(2).toIntOrNull(16)?.takeIf { Character.isValidCodePoint(it) }
                        ?.let { String(Character.toChars(it)) } ?: m.value
                // Decimal references such as "&#233;" give "é"; digits that are not decimal, as in
                // "&#12a;", or values that overflow Int keep the original text.
                e.startsWith("#") ->
                    e.substring(1).toIntOrNull()?.takeIf { Character.isValidCodePoint(it) }
                        ?.let { String(Character.toChars(it)) } ?: m.value
                else -> when (e.lowercase()) {
                    "amp" -> "&"; "lt" -> "<"; "gt" -> ">"; "quot" -> "\""; "apos" -> "'"
                    "nbsp" -> " "; "iexcl" -> "¡"; "iquest" -> "¿"; "hellip" -> "…"
                    "mdash" -> "—"; "ndash" -> "–"; "laquo" -> "«"; "raquo" -> "»"
                    "copy" -> "©"; "reg" -> "®"; "euro" -> "€"
                    else -> m.value
                }
            }
        }

    /**
     * Builds the stored body from the structure, an optional header block and the fetched sections
     * keyed by part id.
     */
    fun body(
        messageId: MessageId,
        structure: MimePartInfo,
        header: ByteArray?,
        sections: Map<String, ByteArray>,
    ): MessageBody {
        val (htmlParts, plainParts) = bodyParts(structure)
        val headers = header?.let { parseHeaders(it) }
        fun text(parts: List<MimePartInfo>): String? =
            parts.mapNotNull { p ->
                val key = p.partId.uppercase(java.util.Locale.ROOT)
                // Section keys are matched against the uppercased part id, and a part whose
                // section was not fetched is skipped rather than failing.
                val raw = sections[key]
                raw?.let { decodeText(it, p) }
            }.takeIf { it.isNotEmpty() }?.joinToString("\n")
        val html = text(htmlParts)
        // Plain becomes "" only when there is no HTML either, so at least one of html and plain is
        // non-null, while HTML-only mail keeps plain as null.
        val plain = text(plainParts) ?: if (html == null) "" else null
        // The attachment list leaves out every chosen body part by id, even those whose section
        // bytes were missing.
        return MessageBody(
            messageId = messageId,
            html = html,
            plain = plain,
            replyTo = headers?.replyTo?.map(::addr) ?: emptyList(),
            bcc = headers?.getRecipients(Message.RecipientType.BCC)?.map(::addr) ?: emptyList(),
            inReplyTo = parseIds(headers?.getHeader("In-Reply-To")?.joinToString(" ")).lastOrNull(),
            references = parseIds(headers?.getHeader("References")?.joinToString(" ")),
            listUnsubscribe = headers?.getHeader("List-Unsubscribe")?.firstOrNull()
                ?.let { MimeUtility.unfold(it).trim() },
            attachments = attachments(messageId, structure, (htmlParts + plainParts).map { it.partId }.toSet()),
        )
    }
}
