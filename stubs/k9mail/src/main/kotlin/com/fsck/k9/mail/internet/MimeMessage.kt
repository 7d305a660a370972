// Stand-in for the K-9 mail library: the members 1B Mail calls, doing the work through Angus Mail and mime4j.
package com.fsck.k9.mail.internet

import com.fsck.k9.mail.Address
import com.fsck.k9.mail.BodyPart
import com.fsck.k9.mail.Message
import com.fsck.k9.mail.Multipart
import com.fsck.k9.mail.Part
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MailDateFormat
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.apache.james.mime4j.codec.EncoderUtil
import org.apache.james.mime4j.parser.AbstractContentHandler
import org.apache.james.mime4j.parser.MimeStreamParser
import org.apache.james.mime4j.stream.BodyDescriptor
import org.apache.james.mime4j.stream.Field
import org.apache.james.mime4j.stream.MimeConfig
import org.apache.james.mime4j.util.ContentUtil

/** A MIME message: built header by header, or parsed from its bytes with mime4j. */
open class MimeMessage : Message() {

    val from: Array<Address> get() = addresses("From")
    val replyTo: Array<Address> get() = addresses("Reply-To")
    val subject: String? get() = header.first("Subject")?.let { MimeUtility.unfoldAndDecode(it) }
    val messageId: String? get() = header.first("Message-ID")?.let { MimeUtility.unfold(it).trim() }
    val sentDate: Date?
        get() = header.first("Date")?.let { runCatching { MailDateFormat().parse(MimeUtility.unfold(it).trim()) }.getOrNull() }

    override fun getRecipients(type: RecipientType): Array<Address> = addresses(
        when (type) {
            RecipientType.TO -> "To"
            RecipientType.CC -> "Cc"
            RecipientType.BCC -> "Bcc"
        },
    )

    fun setFrom(address: Address) = setHeader("From", AddressHeaderBuilder.createHeaderValue(arrayOf(address)))

    fun setSubject(subject: String) =
        setHeader("Subject", EncoderUtil.encodeIfNecessary(subject, EncoderUtil.Usage.TEXT_TOKEN, "Subject: ".length))

    /** [hideTimeZone] writes the date in UTC instead of the local offset. */
    fun setSentDate(sentDate: Date, hideTimeZone: Boolean) {
        val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
        if (hideTimeZone) format.timeZone = TimeZone.getTimeZone("UTC")
        setHeader("Date", format.format(sentDate))
    }

    fun setMessageId(messageId: String) = setHeader("Message-ID", messageId)
    fun setInReplyTo(inReplyTo: String) = setHeader("In-Reply-To", inReplyTo)
    fun setReferences(references: String) = setHeader("References", references)

    private fun addresses(name: String): Array<Address> =
        header.all(name).flatMap { value ->
            val unfolded = MimeUtility.unfold(value)
            val parsed = runCatching { InternetAddress.parseHeader(unfolded, false) }.getOrNull() ?: emptyArray()
            parsed.map { Address(it.address, it.personal) }
        }.toTypedArray()

    companion object {
        /** Parses a whole message or a bare header block; [recurse] also parses message/rfc822 parts. */
        @JvmStatic
        fun parseMimeMessage(input: InputStream, recurse: Boolean): MimeMessage {
            val message = MimeMessage()
            val parser = MimeStreamParser(MimeConfig.PERMISSIVE)
            parser.setContentDecoding(false)
            if (recurse) parser.setRecurse() else parser.setNoRecurse()
            parser.setContentHandler(TreeBuilder(message))
            parser.parse(input)
            return message
        }
    }
}

/** A part of a multipart body. */
class MimeBodyPart : BodyPart() {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(body: com.fsck.k9.mail.Body?, contentType: String? = null): MimeBodyPart {
            val part = MimeBodyPart()
            if (contentType != null) part.setHeader("Content-Type", contentType)
            MimeMessageHelper.setBody(part, body)
            return part
        }
    }
}

/** A multipart body written with [boundary]. */
class MimeMultipart(override val mimeType: String, override val boundary: String) : Multipart() {
    override fun getInputStream(): InputStream =
        ByteArrayOutputStream().also { writeTo(it) }.toByteArray().inputStream()

    /** The parts keep their own encodings. */
    override fun setEncoding(encoding: String?) = Unit

    override fun writeTo(out: OutputStream) {
        val open = "--$boundary\r\n".toByteArray(Charsets.US_ASCII)
        for (i in 0 until count) {
            out.write(open)
            getBodyPart(i).writeTo(out)
            out.write("\r\n".toByteArray(Charsets.US_ASCII))
        }
        out.write("--$boundary--\r\n".toByteArray(Charsets.US_ASCII))
    }
}

/** Builds the part tree from mime4j's parse events; bodies keep their transfer encoding. */
private class TreeBuilder(private val root: MimeMessage) : AbstractContentHandler() {
    private val stack = ArrayDeque<Any>()

    override fun startMessage() {
        if (stack.isEmpty()) {
            stack.addLast(root)
        } else {
            stack.addLast(MimeMessage())
        }
    }

    override fun endMessage() {
        val done = stack.removeLast()
        val parent = stack.lastOrNull()
        if (parent is Part && done is MimeMessage) parent.body = MessageBody(done)
    }

    override fun startBodyPart() {
        val part = MimeBodyPart()
        (stack.last() as Multipart).addBodyPart(part)
        stack.addLast(part)
    }

    override fun endBodyPart() {
        stack.removeLast()
    }

    override fun field(field: Field) {
        val raw = ContentUtil.decode(Charsets.UTF_8, field.raw)
        val colon = raw.indexOf(':')
        if (colon <= 0) return
        (stack.last() as Part).addHeader(raw.substring(0, colon).trim(), raw.substring(colon + 1).trimStart(' ', '\t'))
    }

    override fun startMultipart(bd: BodyDescriptor) {
        val multipart = MimeMultipart(bd.mimeType, bd.boundary ?: "")
        (stack.last() as Part).body = multipart
        stack.addLast(multipart)
    }

    override fun endMultipart() {
        stack.removeLast()
    }

    override fun body(bd: BodyDescriptor, input: InputStream) {
        (stack.last() as Part).body = BinaryMemoryBody(input.readBytes(), bd.transferEncoding ?: "7bit")
    }
}

/** A parsed message/rfc822 part. */
private class MessageBody(val message: MimeMessage) : com.fsck.k9.mail.Body {
    override fun getInputStream(): InputStream = ByteArrayOutputStream().also { writeTo(it) }.toByteArray().inputStream()
    override fun setEncoding(encoding: String?) = Unit
    override fun writeTo(out: OutputStream) = message.writeTo(out)
}
