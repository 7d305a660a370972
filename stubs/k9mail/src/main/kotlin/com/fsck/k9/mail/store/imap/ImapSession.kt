// Stand-in for the K-9 mail library: the members 1B Mail calls, doing the work through Angus Mail and mime4j.
package com.fsck.k9.mail.store.imap

import com.fsck.k9.mail.AuthType
import com.fsck.k9.mail.AuthenticationFailedException
import com.fsck.k9.mail.CertificateChainException
import com.fsck.k9.mail.CertificateValidationException
import com.fsck.k9.mail.ConnectionSecurity
import com.fsck.k9.mail.MissingCapabilityException
import com.fsck.k9.mail.internet.OneBMime
import com.fsck.k9.mail.ssl.BoundSslSocketFactory
import jakarta.mail.Flags
import java.io.IOException
import java.io.OutputStream
import java.util.Date
import java.util.Properties
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import net.thunderbird.core.common.exception.MessagingException
import org.eclipse.angus.mail.iap.Argument
import org.eclipse.angus.mail.iap.BadCommandException
import org.eclipse.angus.mail.iap.CommandFailedException
import org.eclipse.angus.mail.iap.ConnectionException
import org.eclipse.angus.mail.iap.Literal
import org.eclipse.angus.mail.iap.ProtocolException
import org.eclipse.angus.mail.iap.Response
import org.eclipse.angus.mail.imap.ResyncData
import org.eclipse.angus.mail.imap.protocol.BODY
import org.eclipse.angus.mail.imap.protocol.BODYSTRUCTURE
import org.eclipse.angus.mail.imap.protocol.FLAGS
import org.eclipse.angus.mail.imap.protocol.FetchResponse
import org.eclipse.angus.mail.imap.protocol.IMAPResponse
import org.eclipse.angus.mail.imap.protocol.INTERNALDATE
import org.eclipse.angus.mail.imap.protocol.RFC822SIZE
import org.eclipse.angus.mail.imap.protocol.UID
import org.eclipse.angus.mail.imap.protocol.UIDSet
import org.apache.james.mime4j.codec.DecodeMonitor
import org.apache.james.mime4j.codec.DecoderUtil

/**
 * One IMAP connection of a [store]: login, folders, UID-based fetch/search/store/copy/move/append/
 * expunge and IDLE, over Angus Mail's IMAP protocol classes. [disabledCapabilities] are treated as
 * if the server lacked them.
 */
class ImapSession(
    private val store: ImapStore,
    private val label: String,
    private val disabledCapabilities: Set<String>,
) {
    @Volatile
    private var wire: ImapWire? = null
    @Volatile
    private var dead = false
    private val socket = SocketHolder()

    @Volatile
    var capabilities: Set<String> = emptySet()
        private set

    @Volatile
    var qresyncEnabled: Boolean = false
        private set

    /** The mailbox the last SELECT/EXAMINE opened, null when none is. */
    @Volatile
    var selected: MailboxInfo? = null
        private set

    /** Set while IDLE runs; cleared by the first DONE sent. */
    @Volatile
    private var idleDone: AtomicBoolean? = null
    @Volatile
    private var idleInterrupted = false

    fun open() {
        val s = store.serverSettings
        val ssl = s.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED
        val props = Properties().apply {
            put("mail.imap.connectiontimeout", CONNECT_TIMEOUT_MS.toString())
            put("mail.imap.timeout", READ_TIMEOUT_MS.toString())
            put("mail.imap.socketFactory", socket)
            put("mail.imap.ssl.socketFactory", BoundSslSocketFactory(store.trustedSocketFactory, s.host, s.port, s.clientCertificateAlias) { socket.socket = it })
            put("mail.imap.ssl.checkserveridentity", "false")
            // A refused handshake must fail, not be retried on a default socket.
            put("mail.imap.socketFactory.fallback", "false")
        }
        val w = try {
            ImapWire(s.host, s.port, props, ssl)
        } catch (e: Exception) {
            throw translate(e)
        }
        wire = w
        dead = false
        try {
            if (s.connectionSecurity == ConnectionSecurity.STARTTLS_REQUIRED) {
                if (!w.hasCapability("STARTTLS")) throw MissingCapabilityException("STARTTLS")
                w.startTLS()
            }
            login(w)
            w.capability()
            capabilities = w.capabilities.keys.map { it.uppercase() }.toSet() - disabledCapabilities.map { it.uppercase() }.toSet()
            if (s.extra["useCompression"] == "true" && has("COMPRESS=DEFLATE")) w.compress()
            if (has("QRESYNC")) {
                w.enable("QRESYNC")
                qresyncEnabled = w.isEnabled("QRESYNC")
            }
        } catch (e: Exception) {
            close()
            throw translate(e)
        }
        store.opened(this)
    }

    private fun login(w: ImapWire) {
        val s = store.serverSettings
        when (s.authenticationType) {
            AuthType.NONE -> Unit
            AuthType.PLAIN -> authenticating {
                when {
                    w.hasCapability("AUTH=PLAIN") -> w.authplain(null, s.username, s.password.orEmpty())
                    w.hasCapability("LOGINDISABLED") -> throw MissingCapabilityException("AUTH=PLAIN")
                    else -> w.login(s.username, s.password.orEmpty())
                }
            }
            AuthType.XOAUTH2 -> {
                if (!w.hasCapability("AUTH=XOAUTH2")) throw MissingCapabilityException("AUTH=XOAUTH2")
                val tokens = store.oauthTokenProvider
                    ?: throw AuthenticationFailedException("XOAUTH2 needs an OAuth token provider")
                val user = s.username.ifBlank { tokens.getUsernames().firstOrNull().orEmpty() }
                try {
                    authenticating { w.authoauth2(user, tokens.getToken(TOKEN_TIMEOUT_MS)) }
                } catch (e: AuthenticationFailedException) {
                    // The token may have expired since it was handed out: one more try with a fresh one.
                    tokens.invalidateToken()
                    authenticating { w.authoauth2(user, tokens.getToken(TOKEN_TIMEOUT_MS)) }
                }
            }
        }
    }

    private fun authenticating(block: () -> Unit) {
        try {
            block()
        } catch (e: ProtocolException) {
            if (e is ConnectionException) throw e
            val text = e.response?.rest ?: e.message
            throw AuthenticationFailedException("IMAP login failed: $text", e, text)
        }
    }

    fun close() {
        val w = wire ?: return
        wire = null
        selected = null
        store.closed(this)
        // Cutting the socket first also frees a command or IDLE blocked on it in another thread.
        socket.close()
        runCatching { w.disconnect() }
    }

    fun isOpen(): Boolean = wire != null && !dead && socket.socket?.isClosed != true

    fun has(capability: String): Boolean = capability.uppercase() in capabilities

    fun noop() {
        run("NOOP")
    }

    fun list(): List<ListEntry> {
        val w = wire()
        val all = call { w.list("", "*") } ?: emptyArray()
        val subscribed = try {
            call { w.lsub("", "*") }?.map { it.name }?.toSet().orEmpty()
        } catch (e: NegativeImapResponseException) {
            emptySet()
        }
        return all.map { li ->
            val attrs = li.attrs.orEmpty().map { it.lowercase() }.toMutableSet()
            if (li.name in subscribed) attrs += "\\subscribed"
            ListEntry(
                name = li.name,
                delimiter = li.separator.takeIf { it != '\u0000' }?.toString(),
                attributes = attrs,
                selectable = li.canOpen && "\\nonexistent" !in attrs,
            )
        }
    }

    /** The folder list plus STATUS of each selectable folder, by name; folders whose STATUS fails are left out. */
    fun listWithStatus(): Pair<List<ListEntry>, Map<String, StatusInfo>> {
        val entries = list()
        val w = wire()
        val items = listOfNotNull("MESSAGES", "UIDNEXT", "UIDVALIDITY", "UNSEEN", "HIGHESTMODSEQ".takeIf { has("CONDSTORE") })
            .toTypedArray()
        val statuses = LinkedHashMap<String, StatusInfo>()
        for (e in entries.filter { it.selectable }) {
            val st = try {
                call { w.status(e.name, items) }
            } catch (ex: NegativeImapResponseException) {
                continue
            }
            statuses[e.name] = StatusInfo(st.total, st.uidnext, st.uidvalidity, st.unseen, st.highestmodseq.takeIf { it > 0 })
        }
        return entries to statuses
    }

    /** CREATE, with the RFC 6154 USE attribute when the server takes it. */
    fun create(name: String, specialUse: String? = null) {
        val w = wire()
        if (specialUse != null && has("CREATE-SPECIAL-USE")) {
            run("CREATE", w.mailbox(Argument(), name).writeAtom("(USE ($specialUse))"))
        } else {
            call { w.create(name) }
        }
    }

    /**
     * SELECT (or EXAMINE when [readOnly]). With QRESYNC and both known values the answer also carries
     * the flag changes and vanished UIDs since [knownHighestModSeq].
     */
    fun select(
        name: String,
        readOnly: Boolean = false,
        knownUidValidity: Long? = null,
        knownHighestModSeq: Long? = null,
    ): MailboxInfo {
        val w = wire()
        val resync = when {
            qresyncEnabled && knownUidValidity != null && knownHighestModSeq != null ->
                ResyncData(knownUidValidity, knownHighestModSeq)
            has("CONDSTORE") -> ResyncData.CONDSTORE
            else -> null
        }
        selected = null
        val info = call { if (readOnly) w.examine(name, resync) else w.select(name, resync) }
        val changed = mutableListOf<FlagChange>()
        val vanished = mutableListOf<Long>()
        for (r in info.responses.orEmpty()) {
            if (r is FetchResponse) {
                flagChange(r)?.let { changed += it }
            } else if (r.keyEquals("VANISHED")) {
                r.skipSpaces()
                if (r.isNextNonSpace('(')) {
                    r.readAtom()
                    r.skip(1)
                }
                vanished += expand(r.readAtom().orEmpty())
            }
        }
        val permanent = flagStrings(info.permanentFlags).toMutableSet()
        if (info.permanentFlags?.contains(Flags.Flag.USER) == true) permanent += "\\*"
        val mailbox = MailboxInfo(
            name = name,
            readOnly = readOnly || info.mode == jakarta.mail.Folder.READ_ONLY,
            uidValidity = info.uidvalidity,
            uidNext = info.uidnext,
            highestModSeq = info.highestmodseq.takeIf { it > 0 },
            exists = info.total,
            permanentFlags = permanent,
            changed = changed,
            vanished = vanished,
        )
        selected = mailbox
        return mailbox
    }

    fun uidSearch(criteria: String): List<Long> =
        run("UID SEARCH $criteria").filterIsInstance<IMAPResponse>().filter { it.keyEquals("SEARCH") }.flatMap { r ->
            generateSequence { r.readLong().takeIf { it >= 0 } }.toList()
        }

    /** UID FETCH of the flags of [uidSet], only those changed since [changedSinceModSeq] when given. */
    fun fetchFlags(uidSet: String, changedSinceModSeq: Long? = null): List<FlagChange> {
        val modifier = changedSinceModSeq?.let { " (CHANGEDSINCE $it)" }.orEmpty()
        return run("UID FETCH $uidSet (UID FLAGS)$modifier").filterIsInstance<FetchResponse>().mapNotNull { flagChange(it) }
    }

    /**
     * UID FETCH of header [fields] (all headers when empty), flags, INTERNALDATE and size; also the
     * BODYSTRUCTURE when [structure], a text preview when [preview], and Gmail's labels and ids where
     * the server has them.
     */
    fun fetchHeaders(uidSet: String, fields: List<String>, structure: Boolean = true, preview: Boolean = true): List<FetchedHeader> {
        val gmail = has("X-GM-EXT-1")
        val items = buildList {
            add("UID")
            add("FLAGS")
            add("INTERNALDATE")
            add("RFC822.SIZE")
            add(if (fields.isEmpty()) "BODY.PEEK[HEADER]" else "BODY.PEEK[HEADER.FIELDS (${fields.joinToString(" ")})]")
            if (structure || preview) add("BODYSTRUCTURE")
            if (gmail) addAll(listOf("X-GM-LABELS", "X-GM-THRID", "X-GM-MSGID"))
        }
        val rows = run("UID FETCH $uidSet (${items.joinToString(" ")})").filterIsInstance<FetchResponse>().mapNotNull { f ->
            val uid = f.getItem(UID::class.java)?.uid ?: return@mapNotNull null
            val extension = f.extensionItems.orEmpty()
            FetchedHeader(
                uid = uid,
                headerBytes = f.getItem(BODY::class.java)?.byteArray?.newBytes,
                internalDate = f.getItem(INTERNALDATE::class.java)?.date,
                flags = flagStrings(f.getItem(FLAGS::class.java)),
                size = f.getItem(RFC822SIZE::class.java)?.size ?: 0L,
                structure = f.getItem(BODYSTRUCTURE::class.java)?.let { partInfo(it, "") },
                preview = null,
                gmailLabels = (extension["X-GM-LABELS"] as? List<*>)?.map { it.toString() }.orEmpty(),
                gmailThreadId = extension["X-GM-THRID"] as? Long,
                gmailMessageId = extension["X-GM-MSGID"] as? Long,
            )
        }
        val previews = if (preview) previews(rows) else emptyMap()
        return rows.map { it.copy(preview = previews[it.uid], structure = it.structure.takeIf { structure }) }
    }

    /** The start of each message's first text part, fetched in one command per part number. */
    private fun previews(rows: List<FetchedHeader>): Map<Long, String> {
        val textPart = rows.mapNotNull { row ->
            val leaves = row.structure?.walk()?.filter { !it.isMultipart && it.disposition != "attachment" }?.toList().orEmpty()
            val part = leaves.firstOrNull { it.mimeType == "text/plain" } ?: leaves.firstOrNull { it.mimeType == "text/html" }
            part?.let { row.uid to it }
        }.toMap()
        val out = HashMap<Long, String>()
        for ((partId, group) in textPart.entries.groupBy { it.value.partId }) {
            val byUid = group.associate { it.key to it.value }
            for (set in uidSets(byUid.keys)) {
                for (f in run("UID FETCH $set (UID BODY.PEEK[$partId]<0.$PREVIEW_BYTES>)").filterIsInstance<FetchResponse>()) {
                    val uid = f.getItem(UID::class.java)?.uid ?: continue
                    val part = byUid[uid] ?: continue
                    val raw = f.getItem(BODY::class.java)?.byteArray?.newBytes ?: continue
                    out[uid] = previewText(raw, part)
                }
            }
        }
        return out
    }

    private fun previewText(raw: ByteArray, part: MimePartInfo): String {
        // A cut base64 section decodes only up to its last whole 4-character group.
        val bytes = if (part.encoding == "base64") {
            val chars = String(raw, Charsets.US_ASCII).filter { !it.isWhitespace() }
            chars.take(chars.length / 4 * 4).toByteArray(Charsets.US_ASCII)
        } else {
            raw
        }
        var text = OneBMime.decodeText(bytes, part.encoding, part.charset)
        if (part.mimeType == "text/html") {
            text = text.replace(Regex("(?is)<(script|style|head|title)[^>]*>.*?</\\1>"), " ")
                .replace(Regex("(?s)<[^>]*>?"), " ")
                .replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        }
        return text.replace(Regex("\\s+"), " ").trim().take(PREVIEW_CHARS)
    }

    fun fetchStructure(uid: Long): MimePartInfo? =
        fetchOne(uid, "BODYSTRUCTURE")?.getItem(BODYSTRUCTURE::class.java)?.let { partInfo(it, "") }

    /** The raw bytes of body [sections] ("HEADER", part numbers, "" for the whole message), keyed by upper-case section. */
    fun fetchSections(uid: Long, sections: List<String>): Map<String, ByteArray> {
        if (sections.isEmpty()) return emptyMap()
        val f = fetchOne(uid, sections.joinToString(" ") { "BODY.PEEK[$it]" }) ?: return emptyMap()
        val out = LinkedHashMap<String, ByteArray>()
        for (i in 0 until f.itemCount) {
            val body = f.getItem(i) as? BODY ?: continue
            out[body.section.orEmpty().uppercase()] = body.byteArray?.newBytes ?: ByteArray(0)
        }
        return out
    }

    /** Streams the raw bytes of part [partId] to [out] in chunks; false when the message is gone. */
    fun fetchSectionTo(uid: Long, partId: String, out: OutputStream): Boolean {
        var offset = 0L
        while (true) {
            val body = fetchOne(uid, "BODY.PEEK[$partId]<$offset.$SECTION_CHUNK>")?.getItem(BODY::class.java) ?: return offset > 0
            val bytes = body.byteArray ?: return offset > 0
            out.write(bytes.bytes, bytes.start, bytes.count)
            if (bytes.count < SECTION_CHUNK) return true
            offset += bytes.count
        }
    }

    private fun fetchOne(uid: Long, items: String): FetchResponse? =
        run("UID FETCH $uid (UID $items)").filterIsInstance<FetchResponse>()
            .firstOrNull { it.getItem(UID::class.java)?.uid == uid }

    /** UID STORE: adds or removes [flags] (system flags and keywords) on [uids] of the selected mailbox. */
    fun store(uids: Collection<Long>, flags: List<String>, add: Boolean) {
        if (uids.isEmpty() || flags.isEmpty()) return
        val op = if (add) "+FLAGS.SILENT" else "-FLAGS.SILENT"
        for (set in uidSets(uids)) run("UID STORE $set $op (${flags.joinToString(" ")})")
    }

    /** Removes the \Deleted messages among [uids] (UID EXPUNGE; a plain EXPUNGE without UIDPLUS). */
    fun expunge(uids: Collection<Long>) {
        if (uids.isEmpty()) return
        if (has("UIDPLUS")) {
            for (set in uidSets(uids)) run("UID EXPUNGE $set")
        } else {
            run("EXPUNGE")
        }
    }

    fun copy(uids: Collection<Long>, destination: String): UidMapping {
        val map = LinkedHashMap<Long, Long>()
        for (set in uidSets(uids)) map += copyUid(run("UID COPY", wire().mailbox(Argument().writeAtom(set), destination)))
        return UidMapping(map)
    }

    /** MOVE, or COPY + \Deleted + expunge where the server has no MOVE; null when it reports no new UIDs. */
    fun move(uids: Collection<Long>, destination: String): UidMapping? {
        if (uids.isEmpty()) return null
        val mapping = if (has("MOVE")) {
            val map = LinkedHashMap<Long, Long>()
            for (set in uidSets(uids)) map += copyUid(run("UID MOVE", wire().mailbox(Argument().writeAtom(set), destination)))
            UidMapping(map)
        } else {
            copy(uids, destination).also {
                store(uids, listOf("\\Deleted"), true)
                expunge(uids)
            }
        }
        return mapping.takeIf { it.map.isNotEmpty() }
    }

    /** APPEND with [flags] and [internalDate]; the new UID is mapped from 0 when the server reports it. */
    fun append(folderName: String, raw: ByteArray, flags: List<String>, internalDate: Date? = null): UidMapping {
        val w = wire()
        val literal = object : Literal {
            override fun size(): Int = raw.size
            override fun writeTo(out: OutputStream) = out.write(raw)
        }
        val result = call { w.appenduid(folderName, jakartaFlags(flags), internalDate, literal) }
        return UidMapping(if (result != null && result.uid > 0) mapOf(0L to result.uid) else emptyMap())
    }

    /**
     * IDLE on the selected mailbox until the server reports a change, [timeoutMs] passes or
     * [interruptIdle] is called.
     */
    fun idle(timeoutMs: Long): IdleOutcome {
        if (!has("IDLE")) throw MissingCapabilityException("IDLE")
        val w = wire()
        val sock = socket.socket
        val readTimeout = sock?.soTimeout
        sock?.soTimeout = (timeoutMs + READ_TIMEOUT_MS).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val done = AtomicBoolean(false)
        idleInterrupted = false
        call { w.idleStart() }
        idleDone = done
        val timer = timers.schedule({ sendDone(w, done) }, timeoutMs, TimeUnit.MILLISECONDS)
        var changed = false
        try {
            while (true) {
                val r = w.readIdleResponse() ?: break
                if (r is IMAPResponse && r.keyEquals("EXISTS")) selected = selected?.copy(exists = r.number)
                if (!changed && r is IMAPResponse && CHANGE_KEYS.any { r.keyEquals(it) }) {
                    changed = true
                    sendDone(w, done)
                }
                if (!call { w.processIdleResponse(r) }) break
            }
        } finally {
            // No DONE may follow once IDLE is over: it would arrive as a command of its own.
            done.set(true)
            timer.cancel(false)
            idleDone = null
            if (readTimeout != null) runCatching { sock.soTimeout = readTimeout }
        }
        return when {
            changed -> IdleOutcome.CHANGED
            idleInterrupted -> IdleOutcome.INTERRUPTED
            else -> IdleOutcome.TIMEOUT
        }
    }

    /** Ends a running [idle] from another thread. */
    fun interruptIdle() {
        val done = idleDone ?: return
        idleInterrupted = true
        wire?.let { sendDone(it, done) }
    }

    private fun sendDone(w: ImapWire, done: AtomicBoolean) {
        if (done.compareAndSet(false, true)) w.idleAbort()
    }

    private fun wire(): ImapWire =
        wire?.takeIf { !dead } ?: throw IOException("IMAP session $label is not open")

    /** Sends a command, fails on NO/BAD/BYE, and keeps the selected mailbox's message count current. */
    private fun run(command: String, args: Argument? = null): Array<Response> {
        val w = wire()
        val responses = w.command(command, args)
        call { w.handleResult(responses.last()) }
        selected?.let { sel ->
            responses.filterIsInstance<IMAPResponse>().lastOrNull { it.keyEquals("EXISTS") }
                ?.let { selected = sel.copy(exists = it.number) }
        }
        return responses
    }

    private fun <T> call(block: () -> T): T = try {
        block()
    } catch (e: Exception) {
        throw translate(e)
    }

    /** Angus Mail's exceptions as the library's: connection loss as IOException, NO/BAD as NegativeImapResponseException. */
    private fun translate(e: Throwable): Exception {
        generateSequence(e) { it.cause }.filterIsInstance<CertificateChainException>().firstOrNull()?.let {
            return CertificateValidationException(it.message, it.certificateChain.toList(), e)
        }
        val response = (e as? ProtocolException)?.response
        return when {
            e is MessagingException || e is IOException -> e as Exception
            // A BYE, or the stand-in BYE Angus makes when the socket fails, ends the connection.
            e is ConnectionException || response?.isBYE == true || response?.exception != null -> {
                dead = true
                IOException("IMAP connection $label lost: ${e.message}", response?.exception ?: e)
            }
            e is CommandFailedException || e is BadCommandException -> NegativeImapResponseException(response?.rest ?: e.message, e)
            e is ProtocolException -> MessagingException(e.message, e)
            e is Exception -> e
            else -> RuntimeException(e)
        }
    }

    private fun copyUid(responses: Array<Response>): Map<Long, Long> {
        val c = wire().copyUid(responses) ?: return emptyMap()
        return UIDSet.toArray(c.src).zip(UIDSet.toArray(c.dst)).toMap()
    }

    private fun flagChange(f: FetchResponse): FlagChange? {
        val uid = f.getItem(UID::class.java)?.uid ?: return null
        val flags = f.getItem(FLAGS::class.java) ?: return null
        return FlagChange(uid, flagStrings(flags))
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 30_000L
        private const val READ_TIMEOUT_MS = 60_000L
        private const val TOKEN_TIMEOUT_MS = 30_000L
        private const val SECTION_CHUNK = 1 shl 20
        private const val PREVIEW_BYTES = 2048
        private const val PREVIEW_CHARS = 512
        private const val MAX_SET_LENGTH = 1000
        private val CHANGE_KEYS = listOf("EXISTS", "EXPUNGE", "FETCH", "VANISHED")

        private val timers = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "imap-idle-timer").apply { isDaemon = true }
        }

        private val SYSTEM_FLAGS = listOf(
            Flags.Flag.ANSWERED to "\\Answered",
            Flags.Flag.DELETED to "\\Deleted",
            Flags.Flag.DRAFT to "\\Draft",
            Flags.Flag.FLAGGED to "\\Flagged",
            Flags.Flag.RECENT to "\\Recent",
            Flags.Flag.SEEN to "\\Seen",
        )

        /** UIDs as compact sets ("1:5,9"), split so no set passes about 1000 characters. */
        @JvmStatic
        fun uidSets(uids: Collection<Long>): List<String> {
            val ranges = mutableListOf<String>()
            var start = -1L
            var prev = -1L
            for (u in uids.toSortedSet()) {
                if (start >= 0 && u == prev + 1) {
                    prev = u
                    continue
                }
                if (start >= 0) ranges += if (start == prev) "$start" else "$start:$prev"
                start = u
                prev = u
            }
            if (start >= 0) ranges += if (start == prev) "$start" else "$start:$prev"
            val out = mutableListOf<String>()
            val sb = StringBuilder()
            for (r in ranges) {
                if (sb.isNotEmpty() && sb.length + r.length + 1 > MAX_SET_LENGTH) {
                    out += sb.toString()
                    sb.setLength(0)
                }
                if (sb.isNotEmpty()) sb.append(',')
                sb.append(r)
            }
            if (sb.isNotEmpty()) out += sb.toString()
            return out
        }

        private fun flagStrings(flags: Flags?): Set<String> {
            if (flags == null) return emptySet()
            return SYSTEM_FLAGS.filter { flags.contains(it.first) }.map { it.second }.toSet() + flags.userFlags
        }

        private fun jakartaFlags(flags: List<String>): Flags = Flags().apply {
            for (f in flags) {
                val system = SYSTEM_FLAGS.firstOrNull { it.second.equals(f, true) }
                if (system != null) add(system.first) else add(f)
            }
        }

        private fun expand(set: String): List<Long> =
            set.split(',').filter { it.isNotBlank() }.flatMap { r ->
                val a = r.substringBefore(':').toLong()
                val b = r.substringAfter(':', r).toLong()
                (minOf(a, b)..maxOf(a, b)).toList()
            }

        /** BODYSTRUCTURE → [MimePartInfo], numbering the parts as IMAP sections. */
        private fun partInfo(b: BODYSTRUCTURE, id: String): MimePartInfo {
            if (b.isMulti) {
                return MimePartInfo(
                    partId = id,
                    mimeType = "multipart/${b.subtype.orEmpty().lowercase()}",
                    encoding = "7bit",
                    charset = null,
                    disposition = b.disposition?.lowercase(),
                    fileName = null,
                    contentId = null,
                    size = 0,
                    children = b.bodies.orEmpty().mapIndexed { i, c -> partInfo(c, if (id.isEmpty()) "${i + 1}" else "$id.${i + 1}") },
                )
            }
            val name = b.dParams?.get("filename") ?: b.cParams?.get("name")
            return MimePartInfo(
                partId = id.ifEmpty { "1" },
                mimeType = "${b.type.orEmpty()}/${b.subtype.orEmpty()}".lowercase(),
                encoding = b.encoding?.lowercase() ?: "7bit",
                charset = b.cParams?.get("charset"),
                disposition = b.disposition?.lowercase(),
                fileName = name?.let { DecoderUtil.decodeEncodedWords(it, DecodeMonitor.SILENT) },
                contentId = b.id?.trim()?.removePrefix("<")?.removeSuffix(">"),
                size = b.size.toLong().coerceAtLeast(0),
            )
        }
    }
}
