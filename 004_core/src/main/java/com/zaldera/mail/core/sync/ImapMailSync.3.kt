package com.zaldera.mail.core.sync

import com.fsck.k9.mail.store.imap.ImapSession
import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.MailSync
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.AttachmentId
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.ProviderKind
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.first

class ImapMailSync(
    private val accounts: AccountRepository,
    internal val store: MailStore,
    internal val writer: MailStoreWriter,
) : MailSync, ImapGateway {

    private val syncers = ConcurrentHashMap<AccountId, AccountSyncer>()

    override suspend fun loadAttachment(attachmentId: AttachmentId): Path {
        // An unparsable id reports no account, because none can be known yet.
        val (messageId, partId) = MessageMapping.parseAttachmentId(attachmentId)
            ?: throw MailException(MailError.NotFound(null, "adjunto $attachmentId"))
        val (summary, folder, s) = locate(messageId)
        return s.fetchAttachment(summary, folder, partId)
    }

    // Resuelve el mensaje, su carpeta y el syncer de su cuenta; exige que ya tenga UID.
    private suspend fun locate(messageId: MessageId): Triple<MessageSummary, Folder, AccountSyncer> {
        val summary = store.message(messageId).first()
            ?: throw MailException(MailError.NotFound(null, "mensaje"))
        val folder = store.folder(summary.folderId).first()
            ?: throw MailException(MailError.NotFound(summary.accountId, "carpeta"))
        val s = syncers[summary.accountId]
            ?: throw MailException(MailError.NotFound(summary.accountId, "cuenta"))
        // The account lookup runs first, so a missing syncer is reported before a message without
        // a UID.
        if (summary.uid == null) {
            throw MailException(MailError.NotFound(summary.accountId, "mensaje a\u00fan no est\u00e1 en el servidor"))
        }
        return Triple(summary, folder, s)
    }

    // Sin syncer: si la cuenta est\u00e1 habilitada la sincronizaci\u00f3n est\u00e1 en pausa; si no, no se sincroniza.
    private fun syncer(accountId: AccountId): AccountSyncer =
        syncers[accountId] ?: throw MailException(
            if (accounts.account(accountId)?.enabled == true) {
                MailError.Network(accountId, "sincronizaci\u00f3n en pausa")
            } else {
                MailError.NotFound(accountId, "cuenta no sincronizada")
            },
        )

    override suspend fun <T> onControl(accountId: AccountId, block: (ImapSession) -> T): T {
        val s = syncer(accountId)
        return s.guarded { s.onControl(block) }
    }

    override suspend fun <T> onWork(accountId: AccountId, retry: Boolean, block: (ImapSession) -> T): T {
        val s = syncer(accountId)
        return s.guarded { s.onWork(retry, block) }
    }

    override suspend fun roleFolder(accountId: AccountId, role: FolderRole): Pair<Folder, Boolean> {
        val s = syncer(accountId)
        // The syncer's list is empty until folders are listed, so the stored folders are used
        // instead.
        val folders = s.folders.ifEmpty { store.folders(accountId).first() }
        // The second value tells the caller whether the folder was just created; it is false for
        // an existing one.
        folders.firstOrNull { it.role == role }?.let { return it to false }
        // En Gmail el archivo es "Todos": no se crea una carpeta aparte.
        if (role == FolderRole.ARCHIVE && s.account.provider == ProviderKind.GMAIL) {
            folders.firstOrNull { it.role == FolderRole.ALL }?.let { return it to false }
        }
        val base = when (role) {
            FolderRole.ARCHIVE -> "Archive"
            FolderRole.TRASH -> "Trash"
            FolderRole.JUNK -> "Junk"
            FolderRole.DRAFTS -> "Drafts"
            FolderRole.SENT -> "Sent"
            else -> throw IllegalArgumentException("no se crea una carpeta con papel $role")
        }
        // Si todas las carpetas salvo INBOX cuelgan de INBOX, la nueva tambi\u00e9n.
        val nonInbox = folders.filter { it.role != FolderRole.INBOX }
        // A prefix applies only if every non-INBOX folder has it. "INBOX." is tried before
        // "INBOX/". With no other folders there is no prefix. For example, "INBOX.Sent" and
        // "INBOX.Drafts" give "INBOX.Archive".
        val prefix = listOf("INBOX.", "INBOX/").firstOrNull { p ->
            nonInbox.isNotEmpty() && nonInbox.all { it.serverId.startsWith(p) }
        } ?: ""
        val serverId = prefix + base
        // The new folder sorts after the others, at the highest existing order plus one, or 1 when
        // there are no folders.
        val folder = Folder(
            FolderRoles.folderId(accountId, serverId),
            accountId,
            serverId,
            base,
            role,
            order = (folders.maxOfOrNull { it.order } ?: 0) + 1,
        )
        // The store is written before the cached list, so if replaceFolders throws, s.folders
        // keeps its old contents.
        writer.replaceFolders(accountId, folders + folder)
        s.folders = folders + folder
        return folder to true
    }
}
