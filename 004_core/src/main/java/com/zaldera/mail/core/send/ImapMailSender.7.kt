package com.zaldera.mail.core.send

import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.MailSender
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailSync
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.AttachmentId
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.sync.ImapGateway
import kotlinx.coroutines.flow.first

/**
 * [MailSender] respaldado por el servidor IMAP de la cuenta.
 */
class ImapMailSender(
  private val store: MailStore,
  private val sync: MailSync,
  private val gateway: ImapGateway,
) : MailSender {

  private suspend fun removeServerCopy(d: StoredDraft) {
    // If the draft has no server UID or folder, or that folder is no longer in the store, there is
    // no remote copy to delete and this returns quietly.
    val serverUid = d.serverUid ?: return
    val folderId = d.serverFolderId ?: return
    val folder = store.folder(FolderId(folderId)).first() ?: return
    // Borrado remoto de la copia del borrador en una sesión de control.
    try {
      gateway.onControl(AccountId(d.accountId)) { s ->
        s.expunge(folder.remoteId, selectFirst = true, uidSet = listOf(serverUid))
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
          val id = AttachmentId("${a.fromMessage}|${a.partId}")
          ResolvedAttachment(
            sync.loadAttachment(id).toFile(),
            a.fileName, a.mimeType, a.inlineContentId,
          )
        }
        else -> throw IllegalArgumentException("adjunto sin origen: ${a.fileName}")
      }
    }
  }
}
