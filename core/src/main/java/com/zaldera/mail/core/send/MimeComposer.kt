/*
 * Builds an outgoing MIME message from a draft and the sender identity, then serializes it to
 * bytes. compose sets the address, subject, date and threading headers first, and then nests the
 * body parts. A plain-text draft gets a single text body. Otherwise the text and HTML alternatives
 * are wrapped together, with inline Content-ID attachments grouped beside the HTML. Any remaining
 * attachments are wrapped with the body in multipart/mixed. filePart builds each attachment part,
 * and engineAddr converts model addresses for the mail library.
 */
package com.zaldera.mail.core.send

import com.fsck.k9.mail.Body
import com.fsck.k9.mail.BoundaryGenerator
import com.fsck.k9.mail.internet.AddressHeaderBuilder
import com.fsck.k9.mail.internet.Headers
import com.fsck.k9.mail.internet.MimeBodyPart
import com.fsck.k9.mail.internet.MimeMessage
import com.fsck.k9.mail.internet.MimeMessageHelper
import com.fsck.k9.mail.internet.MimeMultipart
import com.fsck.k9.mail.internet.TextBody
import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.Identity
import com.zaldera.mail.core.sync.MessageMapping
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.Date
import java.util.UUID

/**
 * Compose a [Draft] + [Identity] (+ optional [ResolvedAttachment]s and quoted
 * bodies) into a MIME message ([MimeMessage]). Generates a Message-ID, sets
 * In-Reply-To/References for threading and stamps the Date with [now].
 */
object MimeComposer {

    /**
     * @param draftCopy when true, stamps the `X-Mozilla-Draft-Info` header.
     * @param fixedMessageId when non-null, used verbatim as the Message-ID.
     * @param extraHeaders `(name, rawValue)` pairs set verbatim.
     */
    fun compose(
        draft: Draft,
        identity: Identity,
        attachments: List<ResolvedAttachment>,
        now: Instant,
        draftCopy: Boolean = false,
        fixedMessageId: String? = null,
        extraHeaders: List<Pair<String, String>> = emptyList(),
    ): ComposedMessage {
        val m = MimeMessage()

        // For "user@host" the domain is "host". When there is no '@', substringAfter returns
        // "localhost", and a trailing '@' leaves a blank string that ifBlank also turns into
        // "localhost".
        val domain = identity.email.substringAfter('@', "localhost").ifBlank { "localhost" }
        // The returned Message-ID has no angle brackets; they are added only in the header below.
        val messageId = fixedMessageId ?: "${UUID.randomUUID()}@$domain"

        m.setFrom(engineAddr(Address(identity.email, identity.name)))
        identity.replyTo?.takeIf { it.isNotBlank() }?.let {
            m.setHeader("Reply-To", AddressHeaderBuilder.createHeaderValue(arrayOf(engineAddr(Address(it)))))
        }

        // Skips empty lists, so the message never carries an empty To, Cc or Bcc header.
        fun recipients(headerName: String, list: List<Address>) {
            if (list.isEmpty()) return
            m.setHeader(headerName, AddressHeaderBuilder.createHeaderValue(list.map(::engineAddr).toTypedArray()))
        }

        recipients("To", draft.to)
        recipients("Cc", draft.cc)
        recipients("Bcc", draft.bcc)

        m.setSubject(draft.subject)
        m.setSentDate(Date.from(now), false) // hideTimeZone=false -> keep real offset
        m.setMessageId("<$messageId>")

        // trim strips brackets from both ends, so "<a@b>" and "a@b" both end up as "<a@b>" and are
        // never double-wrapped.
        draft.inReplyTo?.let { m.setInReplyTo("<${it.trim('<', '>')}>") }
        if (draft.references.isNotEmpty()) {
            // Only the last 20 references are kept. With 25 stored ids, entries 6 through 25 are
            // written, separated by spaces.
            m.setReferences(draft.references.takeLast(20).joinToString(" ") { "<${it.trim('<', '>')}>" })
        }

        if (draftCopy) {
            m.setHeader("X-Mozilla-Draft-Info", "internal/draft; vcard=0; receipt=0; DSN=0; uuencode=0")
        }
        // Extra headers are applied in list order, after all the fixed headers above.
        for ((name, value) in extraHeaders) m.setHeader(name, value)

        val html = buildString {
            append(draft.bodyHtml)
            draft.quotedHtml?.let { append(it) }
        }
        // The text alternative comes from the combined HTML, quoted part included, so both
        // alternatives carry the same content.
        val plain = MessageMapping.htmlToText(html)

        // Attachments with a Content-ID go inline next to the HTML part, unless the message is plain text.
        val (inline, regular) = attachments.partition {
            // When the draft is plain text only, this is false for every attachment, so Content-ID
            // attachments go into multipart/mixed as ordinary attachments.
            it.contentId != null && !draft.plainTextOnly
        }

        val body: Body = if (draft.plainTextOnly) {
            TextBody(plain)
        } else {
            MimeMultipart("multipart/alternative", BoundaryGenerator.getInstance().generateBoundary()).apply {
                addBodyPart(MimeBodyPart.create(TextBody(plain), "text/plain"))
                // The HTML is wrapped in a minimal UTF-8 document unless "<html" appears anywhere
                // in it, in any case.
                val htmlBody = if (html.contains("<html", ignoreCase = true)) {
                    html
                } else {
                    "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>$html</body></html>"
                }
                val htmlPart = MimeBodyPart.create(TextBody(htmlBody), "text/html")
                if (inline.isEmpty()) {
                    addBodyPart(htmlPart)
                } else {
                    val related = MimeMultipart(
                        "multipart/related",
                        BoundaryGenerator.getInstance().generateBoundary(),
                    ).apply {
                        addBodyPart(htmlPart)
                        inline.forEach { addBodyPart(filePart(it, inline = true)) }
                    }
                    // The related container holds the HTML first, then its inline parts, and takes
                    // the HTML's place as the second alternative.
                    addBodyPart(MimeBodyPart.create(related))
                }
            }
        }

        // With no regular attachments, the body is either a bare text body or the alternative
        // multipart, set directly on the message.
        if (regular.isEmpty()) {
            // A bare TextBody gets its content type stamped on the message itself.
            if (body is TextBody) m.setHeader("Content-Type", "text/plain")
            MimeMessageHelper.setBody(m, body)
        } else {
            val mixed = MimeMultipart("multipart/mixed", BoundaryGenerator.getInstance().generateBoundary()).apply {
                // A TextBody has no content type of its own, so it needs an explicit text/plain
                // part header. A multipart part takes its type from the multipart.
                addBodyPart(if (body is TextBody) MimeBodyPart.create(body, "text/plain") else MimeBodyPart.create(body))
                regular.forEach { addBodyPart(filePart(it, inline = false)) }
            }
            MimeMessageHelper.setBody(m, mixed)
        }

        val out = ByteArrayOutputStream()
        m.writeTo(out)
        return ComposedMessage(m, messageId, out.toByteArray())
    }

    private fun filePart(a: ResolvedAttachment, inline: Boolean): MimeBodyPart {
        // A blank MIME type falls back to application/octet-stream.
        val part = MimeBodyPart.create(FileBody(a.file), Headers.contentType(a.mimeType.ifBlank { "application/octet-stream" }, a.fileName))
        part.setHeader(
            "Content-Disposition",
            Headers.contentDisposition(if (inline) "inline" else "attachment", a.fileName, a.file.length()),
        )
        part.setHeader("Content-Transfer-Encoding", "base64")
        a.contentId?.let { part.setHeader("Content-ID", "<${it.trim('<', '>')}>") }
        return part
    }

    fun engineAddr(a: Address): com.fsck.k9.mail.Address {
        // A blank or null name gives a null display name, so only the email address is written.
        val display = a.name?.takeIf { it.isNotBlank() }
        return com.fsck.k9.mail.Address(a.email, display)
    }
}
