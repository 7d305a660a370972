package com.zaldera.mail.core.send

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.DraftAttachment
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.api.MailSender
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailSync
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.DraftId
import com.zaldera.mail.core.model.MessageBody
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class ImapMailSender(
  private val accounts: AccountRepository,
  private val store: MailStore,
  private val sync: MailSync,
  private val currentLabels: () -> QuoteLabels,
  private val drafts: MutableStateFlow<Map<DraftId, StoredDraft>>,
  /** Completes once the stored drafts have been loaded. */
  private val loaded: CompletableDeferred<Unit>,
) : MailSender {

  /**
   * Builds the draft the compose screen starts from: a new message, an edited draft,
   * or a reply or forward of an existing message.
   */
  override suspend fun prepare(mode: ComposeMode, source: String?, accountId: String?): Draft {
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
      drafts.value.values.firstOrNull { it.localMessageId == source }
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
        MessageBody(sourceMessageId = source, html = null, plain = summary.preview)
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
          toRecipients = to,
          ccRecipients = cc,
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
            sizeBytes = att.size,
            forwardedFromMessageId = summary.id,
            forwardedPartId = att.partId,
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
        toRecipients = summary.to,
        ccRecipients = summary.cc,
        bccRecipients = body.bcc,
        subject = summary.subject,
        bodyHtml = quotedHtml,
        inReplyTo = body.inReplyTo,
        references = body.references,
        sourceMessageId = summary.id,
      )
    }
  }
}
