package com.zaldera.mail.core.send

import com.fsck.k9.mail.store.imap.ImapSession
import com.fsck.k9.mail.store.imap.UidMapping
import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.DraftAttachment
import com.zaldera.mail.core.api.LatePolicy
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.api.MailSender
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.MailSync
import com.zaldera.mail.core.api.OutboxItem
import com.zaldera.mail.core.api.ScheduleNotice
import com.zaldera.mail.core.api.ScheduledItem
import com.zaldera.mail.core.api.ThreadingHeaders
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.AttachmentId
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.DraftId
import com.zaldera.mail.core.model.Flags
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.pro.DeviceIdentity
import com.zaldera.mail.core.sync.Backoff
import com.zaldera.mail.core.sync.CredentialSource
import com.zaldera.mail.core.sync.EngineSettings
import com.zaldera.mail.core.sync.ImapGateway
import com.zaldera.mail.core.sync.MailErrors
import com.zaldera.mail.core.sync.MessageMapping
import com.zaldera.mail.engine.DesktopEngine
import java.io.File
import java.nio.file.Files
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * MailSender that keeps drafts as files in draftsDir and loads them on a background coroutine when
 * built, so state is empty until awaitLoaded returns.
 */
class ImapMailSender(
  private val accounts: AccountRepository,
  mailStore: MailStore,
  private val writer: MailStoreWriter,
  resolver: MailSync,
  imap: ImapGateway,
  private val engine: DesktopEngine,
  private val credentials: CredentialSource,
  draftStoreDir: File,
  private val clock: Clock = Clock.systemUTC(),
  labels: QuoteLabels = QuoteLabels(),
  internal val serverDraftDelay: Duration = Duration.ofSeconds(5),
  internal val backoffInitial: Duration = Duration.ofSeconds(5),
  internal val backoffMax: Duration = Duration.ofMinutes(10),
  /** Live quote labels; when null, [labels] is used. */
  quoteLabels: (() -> QuoteLabels)? = null,
  /** This installation's identity. */
  deviceId: DeviceIdentity = DeviceIdentity("local", "1B Mail"),
  /** Supplies the current late-send policy. */
  lateness: () -> Pair<LatePolicy, Duration> = { LatePolicy.ASK to Duration.ofHours(1) },
  /** Interval of the wall-clock tick. */
  private val wallClockTick: Duration = Duration.ofSeconds(20),
) : MailSender {

  // The provider is called on each use, so label changes reach later quotes without rebuilding the
  // sender.
  private val currentLabels: () -> QuoteLabels = quoteLabels ?: { labels }

  private val store = mailStore
  private val sync = resolver
  private val gateway = imap
  private val device = deviceId
  private val latePolicy = lateness

  // SupervisorJob keeps one failed upload or send from cancelling the loader and every other job
  // in this scope.
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  internal val repo = DraftFiles(draftStoreDir)

  private val drafts = MutableStateFlow<Map<DraftId, StoredDraft>>(emptyMap())
  private val outboxFlow = MutableStateFlow<List<OutboxItem>>(emptyList())
  private val lock = Mutex()
  // Concurrent maps, because jobs on the Default dispatcher may touch them from several threads at
  // once.
  private val uploadJobs = ConcurrentHashMap<DraftId, Job>()
  private val sendJobs = ConcurrentHashMap<DraftId, Job>()
  // Per-draft mutex that serializes work on the same server draft.
  private val uploadLocks = ConcurrentHashMap<DraftId, Mutex>()

  private val sentRecently = ConcurrentHashMap<DraftId, OutboxItem>()

  private val loaded = CompletableDeferred<Unit>()
  suspend fun awaitLoaded() = loaded.await()

  override val outbox: StateFlow<List<OutboxItem>> = outboxFlow.asStateFlow()

  // Scheduled sends and conflict notices of this session.
  private val scheduledFlow = MutableStateFlow<List<LocalScheduled>>(emptyList())
  private val noticesFlow = MutableStateFlow<List<ScheduleNotice>>(emptyList())
  val scheduled: StateFlow<List<LocalScheduled>> = scheduledFlow.asStateFlow()
  val notices: StateFlow<List<ScheduleNotice>> = noticesFlow.asStateFlow()

  init {
    scope.launch {
      // File reads run on the IO dispatcher so they don't hold a Default thread.
      val loadedDrafts = withContext(Dispatchers.IO) { repo.loadAll() }
      drafts.value = loadedDrafts.associateBy { DraftId(it.id) }
      // Completing here, after drafts is filled but before sends resume, lets awaitLoaded callers
      // see every stored draft while outbox work may still be starting.
      loaded.complete(Unit)
      publishOutbox()
      // Resume sends from the persisted outbox state...
      loadedDrafts.filter { it.outbox != null }.forEach { startSending(DraftId(it.id)) }
      // ...and re-upload dirty drafts that are not queued, or only queued
      // for a scheduled send.
      loadedDrafts
        .filter { it.outbox?.scheduled != false && it.serverDirty }
        .forEach { scheduleUpload(DraftId(it.id)) }
    }
  }

  // An unknown id leaves the list unchanged.
  fun dismissNotice(id: String) = noticesFlow.update { list -> list.filter { it.id != id } }

  private fun notice(n: ScheduleNotice) {
    // A notice with the same id is replaced and moved to the end, so a list never holds two
    // notices with one id.
    noticesFlow.update { list -> list.filter { it.id != n.id } + n }
  }

  /** Cancels every pending upload and send job and waits for each to finish. */
  suspend fun close() {
    (uploadJobs.values + sendJobs.values).forEach { job ->
      job.cancelAndJoin()
    }
  }

  /**
   * Builds the draft the compose screen starts from: a new message, an edited draft,
   * or a reply or forward of an existing message.
   */
  override suspend fun prepare(mode: ComposeMode, source: MessageId?, accountId: AccountId?): Draft {
    val labels = currentLabels()
    // The stored drafts must be loaded before one can be looked up.
    loaded.await()
    // Without a source, every mode yields a NEW draft.
    if (mode == ComposeMode.NEW || source == null) {
      // Sin mensaje de origen: la cuenta pedida o, si no existe, la primera.
      val account = accountId?.let { accounts.account(it) } ?: accounts.accounts.value.firstOrNull()
        ?: throw MailException(MailError.NotFound(accountId, "no hay cuentas"))
      val identity = account.defaultIdentity
      return Draft(
        accountId = account.id,
        identityId = identity.id,
        mode = ComposeMode.NEW,
        bodyHtml = signature(identity.signatureHtml),
      )
    }

    // EDITAR_BORRADOR con un borrador local: se devuelve su contenido tal cual.
    if (mode == ComposeMode.EDIT_DRAFT) {
      // If no local draft matches, editing falls through to the stored message.
      drafts.value.values.firstOrNull { it.localMessageId == source.value }
        ?.let { return it.toDraft() }
    }

    // El resumen sale del store local. El cuerpo solo se pide por red si no esta
    // ya en la cache local.
    val summary = store.message(source).first()
      ?: throw MailException(MailError.NotFound(null, "mensaje"))
    // Once there is a source, the account comes from the message and accountId is ignored.
    val account = accounts.account(summary.accountId)
      ?: throw MailException(MailError.NotFound(summary.accountId, "cuenta"))
    val body = store.body(source).first()
      ?: try {
        sync.loadBody(source)
      } catch (exception: MailException) {
        // Preparar la respuesta no debe fallar por no poder refrescar el cuerpo.
        // Se compone con lo conocido: el preview de la lista.
        MessageBody(messageId = source, html = null, plain = summary.preview)
      }

    // These are lowercased so the reply filters below can match addresses with a plain set lookup.
    // The account's own email counts even when no identity uses it.
    val ownIdentities = (account.identities.map { it.email } + account.email).map { it.lowercase() }.toSet()
    // En reply contesta la identidad a la que llego el mensaje.
    val identity = account.identities.firstOrNull { id ->
      summary.to.any { it.email.equals(id.email, ignoreCase = true) } ||
        summary.cc.any { it.email.equals(id.email, ignoreCase = true) }
    } ?: account.defaultIdentity

    // HTML is preferred. Plain text is escaped and wrapped so its line breaks survive. With
    // neither, the quote is an empty string.
    val quotedHtml = body.html ?: body.plain?.let { "<pre style=\"white-space:pre-wrap;font-family:inherit\">${escape(it)}</pre>" }.orEmpty()
    // Keeps the last 20 distinct IDs, with this message's ID appended after its own references.
    // For example, 25 references plus the new ID gives 26 IDs, and the first 6 are dropped. If the
    // ID is already among the references, it keeps its earlier position.
    val refs = (body.references + listOfNotNull(summary.headerMessageId)).distinct().takeLast(20)

    // Any other mode, such as EDIT_DRAFT with no local draft, rebuilds the draft from the stored
    // message. The message's own body becomes the editable body.
    return when (mode) {
      ComposeMode.REPLY, ComposeMode.REPLY_ALL -> {
        // A non-empty Reply-To replaces the sender.
        val primaryTo = body.replyTo.ifEmpty { listOf(summary.from) }
        val to: List<Address>
        val cc: List<Address>
        if (mode == ComposeMode.REPLY_ALL) {
          // Si yo envie el original, contesto a todos sus destinatarios; si no, al remitente y a los destinatarios.
          val iSent = ownIdentities.contains(summary.from.email.lowercase())
          val baseTo = if (iSent) summary.to else (primaryTo + summary.to)
          // My own addresses never appear in To.
          to = dedupe(baseTo.filter { it.email.lowercase() !in ownIdentities })
          // Cc also drops any address already in To, ignoring case, so nobody is listed twice.
          cc = dedupe(summary.cc.filter { address ->
            address.email.lowercase() !in ownIdentities &&
              to.none { it.email.equals(address.email, ignoreCase = true) }
          })
        } else {
          val iSent = ownIdentities.contains(summary.from.email.lowercase())
          to = if (iSent) summary.to else primaryTo
          cc = emptyList()
        }
        Draft(
          accountId = account.id,
          identityId = identity.id,
          mode = mode,
          to = to,
          cc = cc,
          subject = prefixed(summary.subject, labels.replyPrefix, REPLY_PREFIXES),
          bodyHtml = "<p><br></p>" + signature(identity.signatureHtml),
          quotedHtml = quoteHeader(summary) +
            "<blockquote type=\"cite\" style=\"margin:0 0 0 .8ex;border-left:2px solid #ccc;padding-left:1ex\">" +
            quotedHtml + "</blockquote>",
          inReplyTo = summary.headerMessageId,
          references = refs,
          sourceMessageId = summary.id,
        )
      }
      ComposeMode.FORWARD -> {
        // Inline parts are left out, so only regular attachments are forwarded.
        val forwarded = body.attachments.filter { !it.isInline }.map { att ->
          DraftAttachment(
            fileName = att.fileName,
            mimeType = att.mimeType,
            size = att.size,
            fromMessage = summary.id,
            partId = att.partId,
          )
        }
        Draft(
          accountId = account.id,
          identityId = identity.id,
          mode = mode,
          subject = prefixed(summary.subject, labels.forwardPrefix, FORWARD_PREFIXES),
          bodyHtml = "<p><br></p>" + signature(identity.signatureHtml),
          quotedHtml = "<p>---------- ${escape(labels.forwardedMessage)} ----------</p>" +
            quoteHeader(summary) + quotedHtml,
          attachments = forwarded,
          references = refs,
          sourceMessageId = summary.id,
        )
      }
      else -> Draft(
        accountId = account.id,
        identityId = identity.id,
        mode = ComposeMode.EDIT_DRAFT,
        to = summary.to,
        cc = summary.cc,
        bcc = body.bcc,
        subject = summary.subject,
        bodyHtml = quotedHtml,
        inReplyTo = body.inReplyTo,
        references = body.references,
        sourceMessageId = summary.id,
      )
    }
  }
  /**
   * Render the quote header (`From / Sent / To / Cc / Subject`) above quoted (reply/forward) HTML,
   * with locally-formatted labels + date.
   * Built from [buildList] so only the rows the message actually has (e.g. To/CC) are emitted.
   */
  private fun quoteHeader(m: MessageSummary): String {
    val l = currentLabels()
    val fmt = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG, FormatStyle.SHORT).withLocale(l.locale).withZone(l.zone)
    val rows = buildList {
      add(l.from to m.from.toString())
      add(l.sent to fmt.format(m.date))
      if (m.to.isNotEmpty()) add(l.to to m.to.joinToString(", "))
      if (m.cc.isNotEmpty()) add(l.cc to m.cc.joinToString(", "))
      add(l.subject to m.subject)
    }
    return "<hr style=\"border:none;border-top:1px solid #ccc\"><p>" + rows.joinToString("<br>") { (k, v) -> "<b>${escape(k)}:</b> ${escape(v)}" } + "</p>"
  }

  /**
   * Wrap the signature HTML (or `""` when there is none) for appending to the compose body.
   */
  private fun signature(html: String?): String =
    if (html != null) "<p></p><div class=\"1b-signature\">-- <br>$html</div>" else ""

  override suspend fun saveDraft(draft: Draft): Draft {
    loaded.await()
    // A draft without an id gets a fresh one.
    val id = draft.id ?: DraftId("d-${UUID.randomUUID()}")
    val now = clock.instant()
    val d = draft.copy(id = id, savedAt = now)
    lock.withLock {
      val prev = drafts.value[id]
      val next = StoredDraft.of(d, prev)
      drafts.update { it + (id to next) }
      withContext(Dispatchers.IO) { repo.save(next) }
    }
    showLocally(d)
    scheduleUpload(id)
    return d
  }

  override suspend fun deleteDraft(id: DraftId) {
    loaded.await()
    val removed = lock.withLock {
      val r = drafts.value[id] ?: return@withLock null
      drafts.update { it - id }
      withContext(Dispatchers.IO) { repo.delete(id.value) }
      r
    } ?: return
    uploadJobs.remove(id)?.cancel()
    writer.removeMessages(listOf(MessageId(removed.localMessageId)))
    removeServerCopy(removed)
    publishOutbox()
  }
  override fun draft(id: DraftId): Flow<Draft?> = DraftByIdFlow(drafts, id.value)

  private suspend fun showLocally(d: Draft) {
    // If the account is unknown or its drafts folder cannot be resolved, the local copy is
    // skipped without error.
    val acc = accounts.account(d.accountId) ?: return
    // A Drafts folder made here is created on the server too, as the upload finds it existing.
    val (draftsFolder, _) = try {
      gateway.roleFolder(acc.id, FolderRole.DRAFTS).also { (f, created) -> if (created) gateway.createOnServer(f) }
    } catch (e: Exception) {
      return
    }
    val identity = acc.identities.firstOrNull { it.id == d.identityId } ?: acc.defaultIdentity
    // Requires a draft that already has an id. A null id throws here.
    val id = MessageId(localId(d.id!!))
    val existing = store.message(id).first()
    val from = Address(identity.email, identity.name)
    val body = d.bodyHtml + (d.quotedHtml ?: "")
    val date = d.savedAt ?: clock.instant()
    val summary = MessageSummary(
      id = id, accountId = acc.id, folderId = draftsFolder.id,
      conversationId = existing?.conversationId ?: ConversationId("${acc.id}:c:${id.value}"),
      uid = existing?.uid, headerMessageId = null, from = from, to = d.to, cc = d.cc,
      subject = d.subject, preview = MessageMapping.previewFrom(null, body),
      date = date, flags = Flags(seen = true, draft = true), hasAttachments = d.attachments.isNotEmpty(),
    )
    val threading = ThreadingHeaders(
      headerMessageId = null, inReplyTo = d.inReplyTo, references = d.references, subject = d.subject,
      date = summary.date, participants = listOf(from) + d.to + d.cc,
      FolderRole.DRAFTS,
    )
    writer.transaction { ShowLocallyTransaction(summary, threading, id, body, d)(this) }
  }

  /** Coalesce edits and upload the draft only after the user stops editing for a short interval. */
  private fun scheduleUpload(id: DraftId, immediately: Boolean = false) {
    // Cancel any pending upload first, so a burst of edits produces one upload. A job already
    // inside uploadDraft still finishes, because that work runs in NonCancellable.
    uploadJobs.remove(id)?.cancel()
    uploadJobs[id] = scope.launch {
      // With immediately set, the quiet delay is skipped and the upload starts at once; network
      // and sign-in failures are retried with backoff.
      UploadRetry(immediately, this@ImapMailSender, id.value)()
      uploadJobs.remove(id, coroutineContext.job)
    }
  }

  internal suspend fun uploadDraft(id: DraftId) {
    // Serialize uploads of the same draft, and let each one finish even if the caller is cancelled.
    uploadLocks.getOrPut(id) { Mutex() }.withLock {
      // Cancelling the scheduled job stops only a wait at the delay or for the lock, never
      // an upload that has begun.
      withContext(NonCancellable) { uploadDraftNow(id) }
    }
  }

  /** Uploads one draft to the account's Drafts folder now, then deletes the previous
   *  server copy, so saving a draft never accumulates duplicates. */
  private suspend fun uploadDraftNow(id: DraftId) {
    // A draft deleted before this runs has nothing left to upload.
    val d = drafts.value[id] ?: return
    val ob = d.outbox
    // A held (not scheduled) or already-sending item stays off the server.
    if (ob != null && !ob.scheduled) return
    // Reaching here with an outbox entry means it is scheduled; a send in progress or finished
    // must not leave a fresh copy in Drafts.
    if (ob != null && (ob.state == "sending" || d.smtpDone)) return
    val draft = d.toDraft()
    val acc = accounts.account(draft.accountId) ?: return
    // Falls back to the account's default identity when the draft's identity no longer exists.
    val identity = acc.identities.firstOrNull { it.id == draft.identityId } ?: acc.defaultIdentity
    val (target, create) = gateway.roleFolder(acc.id, FolderRole.DRAFTS)
    if (create) {
      // Drafts folder not on the server yet: create it.
      gateway.createOnServer(target)
    }
    // Outbox items carry their own Message-ID and their send schedule as headers.
    val headers = if (ob == null) emptyList() else listOf(
      SEND_AT to DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
        Instant.ofEpochMilli(ob.sendAtMs ?: 0L).atZone(ob.zoneId())),
      SEND_BY to device.header(),
    )
    val composed = MimeComposer.compose(
      draft, identity, resolveAttachments(draft), clock.instant(), true,
      ob?.messageId, headers,
    )
    // Only the first mapped UID is kept; null when the session returns no mapping.
    val newUid = gateway.onWork(acc.id, false) { s ->
      appendDraft(target, s, ob, composed)
    }?.map?.values?.firstOrNull()
    // A save may have landed while the upload was in flight: keep the draft marked
    // changed in that case so the next pass uploads the newest text.
    val old = d
    lock.withLock {
      // Re-reads the entry under the lock; if the draft was removed meanwhile, nothing is
      // written back.
      drafts.value[id]?.let { cur ->
        val next = cur.copy(
          serverUid = newUid,
          serverFolderId = target.id.value,
          serverDirty = cur.savedAtMs != old.savedAtMs,
        )
        drafts.update { it + (id to next) }
        // Saving to disk inside the lock keeps concurrent writes of the same draft in
        // order.
        withContext(Dispatchers.IO) { repo.save(next) }
      }
    }
    if (newUid == null) {
      // The new UID is unknown: re-fetch the folder so it lands.
      gateway.requestFolderSync(target.id)
    } else {
      // The UID now holds our message: evict any other row the store still maps
      // to that UID first, so it doesn't survive as a ghost copy.
      val mid = MessageId(old.localMessageId)
      // The eviction runs before the update so the draft's own row is the only one left on
      // that UID.
      writer.messageIdsByUid(target.id)[newUid]?.takeIf { it != mid }?.let {
        writer.removeMessages(listOf(it))
      }
      // The new UID is in hand, so point the cached metadata at it now.
      writer.updateMessages(listOf(mid)) { withUid(target, newUid, it) }
    }
    // REPLACE: once the new copy is in, delete the older server copy.
    removeServerCopy(old)
  }

  private suspend fun removeServerCopy(d: StoredDraft) {
    // If the draft has no server UID or folder, or that folder is no longer in the store, there is
    // no remote copy to delete and this returns quietly.
    val serverUid = d.serverUid ?: return
    val folderId = d.serverFolderId ?: return
    val folder = store.folder(FolderId(folderId)).first() ?: return
    // Borrado remoto de la copia del borrador en una sesión de control.
    try {
      gateway.onControl(AccountId(d.accountId)) { s ->
        removeFromServer(folder, serverUid, s)
      }
    } catch (e: Exception) {
      // Best-effort: el fallo del borrado remoto se ignora.
    }
  }

  private suspend fun resolveAttachments(d: Draft): List<ResolvedAttachment> {
    return d.attachments.map { a ->
      when {
        // A local path takes precedence over a message part when both are set. An attachment with
        // neither makes the whole resolution throw.
        a.path != null -> ResolvedAttachment(a.path.toFile(), a.fileName, a.mimeType, a.inlineContentId)
        a.fromMessage != null && a.partId != null -> {
          // The key joins message and part with "|", for example "m1|2".
          val id = AttachmentId("${a.fromMessage.value}|${a.partId}")
          ResolvedAttachment(
            sync.loadAttachment(id).toFile(),
            a.fileName, a.mimeType, a.inlineContentId,
          )
        }
        else -> throw IllegalArgumentException("adjunto sin origen: ${a.fileName}")
      }
    }
  }
  override suspend fun send(draft: Draft, sendAt: Instant?): OutboxItem {
    loaded.await()
    // Validación antes de encolar: que el llamador vea el fallo en el acto.
    val destinatarios = draft.to + draft.cc + draft.bcc
    require(destinatarios.isNotEmpty()) { "no hay destinatarios" }
    // Addresses are trimmed before matching, so surrounding spaces are accepted; the error
    // names the first bad address.
    destinatarios.firstOrNull { !EMAIL.matches(it.email.trim()) }
      ?.let { require(false) { "dirección no válida: ${it.email}" } }
    // Un adjunto sin ruta local no se comprueba; los demás deben poder leerse.
    draft.attachments.firstOrNull { it.path != null && !Files.isReadable(it.path) }
      ?.let { require(false) { "no se puede leer el adjunto ${it.fileName}" } }
    require(accounts.account(draft.accountId) != null) { "cuenta desconocida" }

    // Un envío más allá del tope de la ventana de cancelación se entrega programado de verdad.
    // sendAt==null es un envío inmediato: va a la cola sin aplazar.
    if (sendAt != null && sendAt.isAfter(clock.instant().plus(UNDO_WINDOW_MAX))) {
      val zone = ZoneId.systemDefault()
      val id = schedule(draft, sendAt, zone)
      // The scheduled path returns without saving the draft locally or starting a send.
      return OutboxItem(id, draft.subject, OutboxItem.State.Queued, sendAt)
    }

    val saved = saveDraft(draft)
    // The saved draft always carries an id; a null here throws.
    val id = saved.id!!
    // enviar cancela la subida pendiente del borrador.
    uploadJobs.remove(id)?.cancel()
    lock.withLock {
      // getValue throws if the id is missing; saveDraft must already have placed the draft
      // in drafts.
      val cur = drafts.value.getValue(id)
      // ventana de cancelación solo si hay retraso (diferido); inmediato → encolado directo.
      val cancelUntil = sendAt?.toEpochMilli()
      val updated = cur.copy(outbox = OutboxState("queued", cancelUntil, 0, null))
      drafts.update { it + (id to updated) }
      // persistir en IO dentro del candado.
      withContext(Dispatchers.IO) { repo.save(updated) }
    }
    publishOutbox()
    startSending(id)
    // first throws NoSuchElementException if no outbox entry carries this id, so publishOutbox
    // must run before this lookup.
    return outboxFlow.value.first { it.draftId == id }
  }


  suspend fun schedule(draft: Draft, at: Instant, zone: ZoneId): DraftId {
    // Rechaza antes de crear nada.
    loaded.await()
    // Bcc counts too, so a draft with only hidden recipients is accepted.
    val all = draft.to + draft.cc + draft.bcc
    require(all.isNotEmpty()) { "no hay destinatarios" }
    // Addresses are checked after trimming, and the first invalid one throws
    // IllegalArgumentException before anything is saved.
    all.firstOrNull { !EMAIL.matches(it.email.trim()) }
      ?.let { require(false) { "dirección no válida: ${it.email}" } }
    val account = requireNotNull(accounts.account(draft.accountId)) { "cuenta desconocida" }
    val savedDraft = saveDraft(draft)
    val id = savedDraft.id!!
    // Se cancelan la subida y el envío en vuelo de este borrador.
    uploadJobs.remove(id)?.cancel()
    sendJobs.remove(id)?.cancel()
    val identity = account.identities.firstOrNull { it.id == draft.identityId }
      ?: account.defaultIdentity
    val domain = identity.email.substringAfter('@', "localhost")
    lock.withLock {
      // getValue throws if the saved draft is missing from the in-memory map.
      val cur = drafts.value.getValue(id)
      // Se conserva el Message-ID ya asignado; si no hay, se genera uno con el
      // dominio de la identidad.
      val mid = cur.outbox?.messageId ?: (UUID.randomUUID().toString() + "@" + domain)
      val updated = cur.copy(
        outbox = OutboxState("scheduled", at.toEpochMilli(), 0, null, zone.id, true,
          mid, device.id),
      )
      drafts.update { it + (id to updated) }
      // Writing inside the lock keeps the file in step with the map when two calls change
      // the same draft.
      withContext(Dispatchers.IO) { repo.save(updated) }
    }
    publishOutbox()
    scheduleUpload(id, immediately = true)
    startSending(id)
    return id
  }

  suspend fun reschedule(id: DraftId, at: Instant) {
    loaded.await()
    // Only the send job is cancelled here; the upload is scheduled again at once below.
    sendJobs.remove(id)?.cancel()
    setOutbox(id) { d -> rescheduleDraft(at, d) }
    scheduleUpload(id, true)
    startSending(id)
  }
  /** Sends a scheduled draft right away instead of waiting for its send time. */
  suspend fun sendScheduledNow(id: DraftId) {
    loaded.await()
    // Removing and cancelling the pending job first stops the scheduled wait from also sending
    // this draft once a new send starts.
    sendJobs.remove(id)?.cancel()
    setOutbox(id) { d ->
      d.copy(outbox = d.outbox?.copy(scheduled = false, late = false, state = "queued", sendAtMs = clock.millis()))
    }
    noticesFlow.update { l -> l.filter { it.id != id.value } }
    startSending(id)
  }

  /** Cancels a pending send and returns the draft, or null when nothing was cancelled. */
  suspend fun unschedule(id: DraftId): Draft? {
    val ok = cancel(id)
    // Notices are cleared even when nothing was cancelled.
    noticesFlow.update { l -> l.filter { it.id != id.value } }
    // Returns null whenever cancel fails, even if the draft still exists.
    return if (ok) drafts.value[id]?.toDraft() else null
  }

  /** Counts scheduled drafts whose send time has passed and that are neither late nor failed. */
  fun dueCount(now: Instant = clock.instant()): Int =
    drafts.value.values.count { d ->
      d.outbox?.let { ob ->
        ob.scheduled && !ob.late && ob.state != "failed" &&
          (ob.sendAtMs ?: 0L) <= now.toEpochMilli()
      } ?: false
    }

  /** Sends every queued, still-delayed draft now; returns how many were started. */
  suspend fun sendDelayedNow(): Int {
    loaded.await()
    // One timestamp serves both the filter and the new send time, so each started draft gets
    // the instant it was judged by.
    val now = clock.millis()
    // A missing sendAtMs counts as 0, so such drafts are never treated as delayed.
    val ids = drafts.value.values.filter { d ->
      d.outbox?.let { ob ->
        !ob.scheduled && ob.state == "queued" && (ob.sendAtMs ?: 0L) > now
      } ?: false
    }.map { DraftId(it.id) }
    for (id in ids) {
      sendJobs.remove(id)?.cancel()
      // Setting sendAtMs to now makes this draft no longer count as delayed.
      setOutbox(id) { d -> d.copy(outbox = d.outbox?.copy(sendAtMs = now)) }
      startSending(id)
    }
    return ids.size
  }

  /** True when an unscheduled draft is still queued or being sent. */
  fun hasUnsentOutbox(): Boolean =
    drafts.value.values.any { d ->
      d.outbox?.let { ob ->
        !ob.scheduled && (ob.state == "queued" || ob.state == "sending")
      } ?: false
    }
  override suspend fun cancel(id: DraftId): Boolean {
    // Waits until the drafts are loaded, so an early cancel does not read an empty map and
    // return false for a queued draft.
    loaded.await()
    val ok = lock.withLock {
      val cur = drafts.value[id] ?: return@withLock false
      val st = cur.outbox ?: return@withLock false
      // Refused once the message is sending, sent or accepted by SMTP, since it may already
      // be delivered.
      if (st.state == "sending" || st.state == "sent" || cur.smtpDone) return@withLock false
      sendJobs.remove(id)?.cancel()
      val cleared = cur.copy(outbox = null, cancelled = true)
      drafts.update { it + (id to cleared) }
      // Saving while holding the lock keeps disk writes in the same order as the in-memory
      // updates.
      withContext(Dispatchers.IO) { repo.save(cleared) }
      true
    }
    // These run only after the lock is released.
    if (ok) { publishOutbox(); scheduleUpload(id) }
    return ok
  }

  /**
   * Starts the send loop for [id] unless one is already active.
   */
  private fun startSending(id: DraftId) {
    // Don't start a second send loop if one is already running for this message.
    // A finished job is replaced by a new loop.
    sendJobs.compute(id) { _, existing ->
      if (existing != null && existing.isActive) existing else scope.launch { sendLoop(id) }
    }
  }

  /** Applies [transform] to the stored copy of [id], persists it to disk and publishes the outbox. */
  private suspend fun setOutbox(id: DraftId, transform: (StoredDraft) -> StoredDraft) {
    val changed = lock.withLock {
      // An unknown id changes nothing, and the outbox is not republished.
      val cur = drafts.value[id] ?: return@withLock false
      val updated = transform(cur)
      drafts.update { it + (id to updated) }
      withContext(Dispatchers.IO) { repo.save(updated) }
      true
    }
    if (changed) publishOutbox()
  }

  private suspend fun sendLoop(id: DraftId) {
    // One Backoff for this whole call, so delays build up across retries and start over when
    // the loop is next started.
    val backoff = Backoff(backoffInitial, backoffMax)
    while (true) {
      // The draft is re-read on every pass, so a draft deleted or taken out of the outbox
      // during a wait or backoff ends the loop.
      val d = drafts.value[id] ?: return
      val ob = d.outbox ?: return

      // 1) Hold until due (scheduled), re-checking the wall clock every tick.
      ob.sendAtMs?.let { at ->
        while (true) { val wait = at - clock.millis(); if (wait <= 0) break; delay(minOf(wait, wallClockTick.toMillis())) }
      }

      // 2) Late check for scheduled sends.
      if (ob.scheduled) {
        // A late ask was already sent; stop here rather than notify again.
        if (ob.late) return                       // already surfaced
        // With no send time, due is now, so lateBy is about zero and the late path is
        // skipped.
        val due = Instant.ofEpochMilli(ob.sendAtMs ?: clock.millis())
        val lateBy = Duration.between(due, clock.instant())
        val (policy, threshold) = latePolicy()
        // A confirmed send skips the lateness check, and so does the SEND policy.
        if (!ob.confirmed && lateBy > threshold && policy != LatePolicy.SEND) {
          if (policy == LatePolicy.ASK) {
            setOutbox(id) { markLate(it) }
            notice(ScheduleNotice(id.value, ScheduleNotice.Kind.LATE_ASK, d.subject, due, null))
            return
          } else { // any other policy: cancel and report it as moved to drafts
            withContext(NonCancellable) { cancel(id) }
            notice(ScheduleNotice(id.value, ScheduleNotice.Kind.MOVED_TO_DRAFTS, d.subject, due, clock.instant()))
            return
          }
        }
      }

      // 3) Attempt the send, retrying with backoff.
      try {
        // A scheduled message no longer on the server is treated as gone elsewhere.
        if (ob.scheduled && !stillOnServer(id)) { goneElsewhere(id); return }
        // Lateness is measured before delivery, so time spent delivering does not count.
        val lateMillis = ob.sendAtMs?.let { clock.millis() - it } ?: 0L
        // ob keeps the attempt count from before this attempt, and the retry limits below
        // compare against that value.
        setOutbox(id) { markSending(it) }
        deliver(id)
        if (ob.scheduled && lateMillis > LATE_NOTICE.toMillis()) notice(ScheduleNotice(
          id.value,
          ScheduleNotice.Kind.SENT_LATE,
          d.subject,
          Instant.ofEpochMilli(ob.sendAtMs!!),
          clock.instant(),
        ))
        return
      } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine is never classed as a send failure and
        // retried.
        throw e
      } catch (e: Exception) {
        // Classify the failure and decide whether it is worth retrying.
        val err = MailErrors.from(e, AccountId(d.accountId))
        //  - Network/non-permanent Server errors: retry with backoff.
        //  - Authentication on a *scheduled* send: retry while fewer than 3 attempts.
        //  - Unknown failures: retry while fewer than 3 attempts.
        // Anything else fails terminally.
        val retryAllowed = err is MailError.Network ||
          (err is MailError.Server && !err.permanent) ||
          (err is MailError.Unknown && ob.attempts < 3) ||
          (ob.scheduled && err is MailError.Authentication && ob.attempts < 3)
        // The failure is recorded with its error and whether it will be retried.
        setOutbox(id) { markFailed(err, retryAllowed, it) }
        if (!retryAllowed) return
        delay(backoff.next().toMillis())
      }
    }
  }
  /**
   * Entrega un borrador guardado: lo envía por SMTP, guarda una copia en Enviados,
   * marca el mensaje de origen, borra el borrador y su copia en el servidor,
   * y lo muestra un momento como enviado en la bandeja de salida.
   */
  private suspend fun deliver(id: DraftId) {
    val d = drafts.value[id] ?: return
    val draft = d.toDraft()
    val acc = accounts.account(draft.accountId)
      ?: throw MailException(MailError.NotFound(draft.accountId, "cuenta"))
    // If the draft's identity no longer exists, the account's default identity is used.
    val identity = acc.identities.firstOrNull { it.id == draft.identityId } ?: acc.defaultIdentity
    val composed = MimeComposer.compose(
      draft,
      identity,
      resolveAttachments(draft),
      clock.instant(),
      fixedMessageId = d.outbox?.messageId,
    )

    // SMTP: sólo si aún no se envió en un intento anterior.
    if (!d.smtpDone) {
      val settings = EngineSettings.smtp(acc, credentials)
      val transport = engine.smtp(settings, EngineSettings.oauthProvider(acc, credentials))
      withContext(Dispatchers.IO) { transport.sendMessage(composed.message) }
      // ISO-8859-1 maps every byte to one char, so storing the copy as text and decoding it
      // again at the Sent append returns the exact bytes that went out by SMTP.
      setOutbox(id) { it.copy(smtpDone = true, sentCopy = composed.bytesForCopy.toString(Charsets.ISO_8859_1)) }
    }

    // Reads the state again after the update above, and stops if the draft was removed in the
    // meantime.
    val after = drafts.value[id] ?: return
    // Copia en Enviados, salvo que el proveedor ya la guarde por sí mismo.
    if (acc.provider !in SERVER_SAVES_SENT && !after.sentCopyDone) {
      // A retry appends the stored bytes, not the freshly composed ones, so the Sent copy
      // matches what was actually sent.
      val copy = after.sentCopy?.toByteArray(Charsets.ISO_8859_1) ?: composed.bytesForCopy
      val (sent, create) = gateway.roleFolder(acc.id, FolderRole.SENT)
      if (create) {
        gateway.createOnServer(sent)
      }
      gateway.onWork(acc.id, false) { session -> appendSent(sent, copy, session) }
      setOutbox(id) { it.copy(sentCopyDone = true) }
      gateway.requestFolderSync(sent.id)
    }

    draft.sourceMessageId?.let { markSource(it, draft.mode) }
    setOutbox(id) { it.copy(sourceMarked = true) }

    drafts.value[id]?.let { removeServerCopy(it) }
    // The map entry and the file are removed under the same lock, so other holders of the lock
    // never see one without the other.
    lock.withLock {
      drafts.update { it - id }
      withContext(Dispatchers.IO) { repo.delete(id.value) }
    }
    writer.removeMessages(listOf(MessageId(d.localMessageId)))

    sentRecently[id] = OutboxItem(id, draft.subject, OutboxItem.State.Sent)
    publishOutbox()
    // El elemento "enviado" desaparece de la bandeja de salida a los 4 s.
    scope.launch {
      delay(4000L)
      sentRecently.remove(id)
      publishOutbox()
    }
  }
  // ===== schedule (persisted drafts) =====

  /**
   * Whether the draft's scheduled message is still in its server folder (send still pending).
   * Searches the folder by Message-ID with the account's control session.
   */
  private suspend fun stillOnServer(id: DraftId): Boolean {
    // Every early return below answers true, so a draft is only reported gone when an actual
    // search of its folder comes back empty.
    val d = drafts.value[id] ?: return false
    val mid = d.outbox?.messageId ?: return true
    if (d.serverUid == null) return true // never reached the server — leave it alone
    val folderId = d.serverFolderId ?: return true // no server key; can't verify, leave it alone
    // A folder missing from the local store also counts as still pending.
    val folder = store.folder(FolderId(folderId)).first() ?: return true
    return gateway.onControl(AccountId(d.accountId)) { s: ImapSession -> searchByMessageId(folder, mid, s) }
      .isNotEmpty()
  }

  /**
   * Drops a draft whose scheduled message was handled elsewhere: forgets it, deletes its file,
   * removes its local message, resyncs its server folder and posts a notice.
   */
  private suspend fun goneElsewhere(id: DraftId) {
    // Forgetting the draft and deleting its file happen together under the lock, and the local
    // removal, resync and notice run after it is released.
    val d = lock.withLock {
      // A draft already forgotten returns here, so repeated calls post only one notice.
      val draft = drafts.value[id] ?: return
      drafts.update { it - id }
      // The file delete is blocking I/O, so it runs on the IO dispatcher.
      withContext(Dispatchers.IO) { repo.delete(id.value) }
      draft
    }
    writer.removeMessages(listOf(MessageId(d.localMessageId)))
    d.serverFolderId?.let { gateway.requestFolderSync(FolderId(it)) }
    // Without a recorded send time, the notice carries the epoch instant.
    notice(
      ScheduleNotice(
        id.value,
        ScheduleNotice.Kind.GONE_ELSEWHERE,
        d.subject,
        Instant.ofEpochMilli(d.outbox?.sendAtMs ?: 0L),
        clock.instant(),
      )
    )
    publishOutbox()
  }

  /** Rebuilds the scheduled list and the outbox. A draft enters the outbox view when it has an
   *  `outbox` record and is not scheduled — scheduled drafts appear only once they start sending. */
  private fun publishOutbox() {
    // A missing sendAtMs sorts as 0, which puts it ahead of every timed entry.
    scheduledFlow.value = drafts.value.values
      .filter { it.outbox?.scheduled == true }
      .sortedBy { it.outbox!!.sendAtMs ?: 0L }
      .map { d ->
        val ob = d.outbox!!
        LocalScheduled(
          draftId = DraftId(d.id),
          draft = d.toDraft(),
          sendAt = Instant.ofEpochMilli(ob.sendAtMs ?: 0L),
          zone = ob.zoneId(),
          state = when {
            // The late flag overrides every stored state, including "sending" and
            // "failed".
            ob.late -> ScheduledItem.State.LATE_ASK
            ob.state == "sending" -> ScheduledItem.State.SENDING
            ob.state == "failed" -> ScheduledItem.State.FAILED
            else -> ScheduledItem.State.WAITING
          },
          localMessageId = MessageId(d.localMessageId),
          error = ob.error?.split('|', limit = 3)?.getOrNull(2),
          onServer = d.serverUid != null,
        )
      }

    // A scheduled draft shows here only while its state is "sending", so it can appear in both
    // lists at once.
    val items = drafts.value.values
      .filter { (it.outbox != null && (!it.outbox.scheduled || it.outbox.state == "sending")) }
      .sortedBy { it.outbox!!.sendAtMs ?: 0L }
      .map { d ->
        val ob = d.outbox!!
        val state = when (ob.state) {
          "failed" -> decodeError(ob.error, AccountId(d.accountId))
          "sent" -> OutboxItem.State.Sent
          "sending" -> OutboxItem.State.Sending
          else -> OutboxItem.State.Queued
        }
        OutboxItem(DraftId(d.id), d.subject, state, ob.sendAtMs?.let { Instant.ofEpochMilli(it) })
      }
    // Recently sent items are appended unless a queued draft has the same id, and then the
    // queued entry wins.
    outboxFlow.value = items + sentRecently.values.filter { s -> items.none { it.draftId == s.draftId } }
  }

  /** Stores an error as `R|Kind|detail` (retryable) or `F|Kind|detail` (final). */
  private fun encodeError(e: MailError, retry: Boolean): String =
    "${if (retry) "R" else "F"}|${e::class.simpleName}|$e"

  /** Reads back a string written by [encodeError]; a missing value counts as a retryable network error. */
  private fun decodeError(s: String?, acc: AccountId): OutboxItem.State {
    // limit = 3 keeps any '|' inside the detail, so "F|Server|a|b" gives detail "a|b". A null
    // string reads as a retryable network error with an empty detail.
    val parts = s?.split('|', limit = 3) ?: listOf("R", "Network", "")
    val retry = parts[0] == "R"
    val detail = parts.getOrElse(2) { "" }
    // Kinds must match the class simpleName written by encodeError, and any other name decodes
    // as Unknown.
    val err = when (parts.getOrNull(1)) {
      "Server" -> MailError.Server(acc, detail, !retry)
      "Network" -> MailError.Network(acc, detail)
      "Authentication" -> MailError.Authentication(acc, detail)
      "Quota" -> MailError.Quota(acc, detail)
      else -> MailError.Unknown(acc, detail)
    }
    // Retryability comes only from the "R"/"F" prefix, and a Server error's final flag is its
    // inverse.
    return OutboxItem.State.Failed(err, retry)
  }

  /** Marks the reply/forward source as answered or forwarded — local store + IMAP flag.
   *  Best-effort: a source that isn't synced is skipped, and server failures are swallowed. */
  private suspend fun markSource(source: MessageId, mode: ComposeMode) {
    val msg = store.message(source).first() ?: return
    val isForwarded = mode == ComposeMode.FORWARD
    // Modes other than reply, reply-all and forward leave the source untouched, both locally
    // and on the server.
    if (mode != ComposeMode.REPLY && mode != ComposeMode.REPLY_ALL && !isForwarded) return

    // Local store refresh.
    writer.updateMessages(listOf(source)) {
      // A forward sets only forwarded, and a reply sets only answered.
      withSourceFlag(isForwarded, it)
    }

    // Server write — `\Answered` or `$Forwarded`.
    val uid = msg.uid ?: return
    // If the folder is not found, the local flag stays set but no server write happens.
    val folder = store.folder(msg.folderId).first() ?: return
    try {
      gateway.onControl(msg.accountId) { session -> flagSource(folder, uid, isForwarded, session) }
    } catch (e: Exception) {
      // Ignored: the message itself was already sent.
    }
  }
  private fun appendDraft(
    folder: Folder,
    s: ImapSession,
    outbox: OutboxState?,
    composed: ComposedMessage,
  ): UidMapping {
    val base = listOf("\\Draft", "\\Seen")
    if (outbox == null) return s.append(folder.serverId, composed.bytesForCopy, base, Date.from(clock.instant()))
    return try {
      s.append(folder.serverId, composed.bytesForCopy, base + SCHEDULED_KEYWORD, Date.from(clock.instant()))
    } catch (e: Exception) {
      // A failed append stores nothing, so the retry without the scheduled keyword cannot
      // leave a duplicate draft.
      if (MailErrors.isConnectionProblem(e)) throw e // connection problems propagate
      // Any other refusal: append again without the scheduled keyword.
      s.append(folder.serverId, composed.bytesForCopy, base, Date.from(clock.instant()))
    }
  }
  /**
   * Messages from other folders are returned unchanged.
   */
  private fun withUid(folder: Folder, newUid: Long?, message: MessageSummary): MessageSummary =
    if (message.folderId == folder.id) message.copy(uid = newUid) else message

  private fun removeFromServer(folder: Folder, uid: Long, s: ImapSession) {
    s.select(folder.serverId)
    // Expunge removes only messages already carrying \Deleted, so the flag must be stored
    // first.
    s.store(listOf(uid), listOf("\\Deleted"), add = true)
    s.expunge(listOf(uid))
  }

  private fun rescheduleDraft(at: Instant, d: StoredDraft): StoredDraft = d.copy(
    outbox = d.outbox?.copy(state = "scheduled", scheduled = true, sendAtMs = at.toEpochMilli(), error = null, confirmed = false, late = false),
  )

  private fun sendScheduledNowDraft(d: StoredDraft): StoredDraft = d.copy(
    outbox = d.outbox?.copy(state = "scheduled", error = null, confirmed = true, late = false),
  )

  private fun sendDelayedNowDraft(now: Long, d: StoredDraft): StoredDraft = d.copy(
    outbox = d.outbox?.takeIf { it.state == "queued" }?.copy(sendAtMs = now)
      ?: d.outbox,
  )

  private fun markLate(d: StoredDraft): StoredDraft = d.copy(outbox = d.outbox?.copy(state = "late", late = true))

  private fun markSending(d: StoredDraft): StoredDraft = d.copy(outbox = d.outbox?.copy(state = "sending", error = null))

  private fun markFailed(e: MailError, retry: Boolean, d: StoredDraft): StoredDraft = d.copy(
    outbox = d.outbox?.copy(
      state = if (retry && d.outbox.scheduled) "scheduled" else "failed",
      // A terminal failure resets attempts, so a later resend gets a fresh retry budget.
      attempts = if (retry) d.outbox.attempts + 1 else 0,
      error = encodeError(e, retry),
    ),
  )

  private fun attachRaw(composed: ComposedMessage, d: StoredDraft): StoredDraft = d.copy(
    smtpDone = true,
    sentCopy = composed.bytesForCopy.toString(Charsets.ISO_8859_1),
  )

  private fun appendSent(sent: Folder, copy: ByteArray, s: ImapSession): UidMapping =
    s.append(sent.serverId, copy, listOf("\\Seen"))

  private fun markSavedToSent(d: StoredDraft): StoredDraft = d.copy(sentCopyDone = true)

  private fun markSent(d: StoredDraft): StoredDraft = d.copy(outbox = d.outbox?.copy(state = "sent"))

  private fun searchByMessageId(folder: Folder, mid: String, s: ImapSession): List<Long> {
    s.select(folder.serverId)
    // Double quotes are stripped so the id cannot close the quoted search string early, and
    // UNDELETED skips copies waiting for expunge.
    return s.uidSearch("HEADER Message-ID \"${mid.replace("\"", "")}\" UNDELETED")
  }

  /** Local copy of the source with its forwarded or answered flag set. */
  private fun withSourceFlag(forward: Boolean, message: MessageSummary): MessageSummary = message.copy(
    flags = if (forward) message.flags.copy(forwarded = true) else message.flags.copy(answered = true),
  )

  /** The marker flag for a source being forwarded ($Forwarded) vs. replied (\Answered). */
  private fun flagSource(folder: Folder, uid: Long, forward: Boolean, s: ImapSession) {
    val currentState = s.selected
    // A read-only selection cannot take a STORE, so the folder is selected again even when its
    // name matches.
    if (currentState?.name == folder.serverId && !currentState.readOnly) {
      // Folder already open: refresh it when the uid may be newer than the session knows.
      if (currentState.uidNext <= 0 || uid >= currentState.uidNext) s.noop()
    } else {
      s.select(folder.serverId)
    }
    s.store(listOf(uid), listOf(if (forward) "\$Forwarded" else "\\Answered"), add = true)
  }

  companion object {
    const val SEND_AT = "X-1B-Send-At"
    const val SEND_BY = "X-1B-Send-By"
    // The backslash keeps the dollar sign literal instead of starting a string template.
    internal const val SCHEDULED_KEYWORD = "\$1BScheduled"

    /** Upper bound of the undo window. */
    private val UNDO_WINDOW_MAX = Duration.ofSeconds(60)

    private val LATE_NOTICE = Duration.ofMinutes(2)

    // Simple address check; also accepts @localhost and *.test domains.
    private val EMAIL =
      Regex("^[^\\s@<>\",;]+@[^\\s@<>\",;]+\\.[^\\s@<>\",;]+$|^[^\\s@<>\",;]+@localhost$|^[^\\s@<>\",;]+@[^\\s@<>\",;.]+\\.test$")

    private val REPLY_PREFIXES = listOf("re:", "aw:", "sv:", "vs:", "antw:", "odp:", "res:", "rif:", "ynt:", "答复:", "回复:")
    private val FORWARD_PREFIXES = listOf("fwd:", "fw:", "rv:", "wg:", "tr:", "enc:", "i:", "doorst:")

    /**
     * Emails are compared case-insensitively and the first occurrence wins.
     */
    private fun dedupe(list: List<Address>): List<Address> =
      list.distinctBy { it.email.lowercase() }
    /** Local key for a draft id. */
    fun localId(id: DraftId): String = "draft:${id.value}"

    /**
     * Adds `prefix` to the trimmed subject unless its lower-case form already starts with
     * one of `known`.
     */
    internal fun prefixed(subject: String, prefix: String, known: List<String>): String {
      val s = subject.trim()
      // Entries in `known` must be lower case, since they are matched against the lowercased
      // subject. With prefix "Re: " and known ["re:"], "RE: Hi" stays as is and "Hi" becomes
      // "Re: Hi".
      val alreadyPrefixed = known.any { s.lowercase().startsWith(it) }
      return if (alreadyPrefixed) s else "$prefix$s"
    }

    /** HTML-escapes &, <, > and double quotes. */
    internal fun escape(s: String): String = s
      .replace("&", "&amp;")
      .replace("<", "&lt;")
      .replace(">", "&gt;")
      .replace("\"", "&quot;")
  }
}
