/*
 * Runs queued mail operations against the IMAP server for an account, one step at a time. The
 * execute dispatcher matches each step kind, groups the step's items through executeGroup, and
 * sends the server commands inside a single gateway.onControl session per step. Folder lookups go
 * through folderOf. Copy and move throw MailException NotFound when the target folder cannot be
 * found, before any server command is sent. Every branch returns a step, and only Move returns a
 * changed copy.
 */
package com.zaldera.mail.core.ops

import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.sync.ImapGateway
import com.zaldera.mail.core.sync.PendingGuard

class ImapOperationQueue(
    private val store: Store,
    private val gateway: ImapGateway,
    private val engine: SyncEngine,
    accountId: String,
) : OperationQueue, PendingGuard {

    /**
     * Ejecuta el paso contra el servidor y devuelve el paso con el resultado de la ejecución.
     */
    private suspend fun execute(acc: String, op: QueuedOp, step: Step): Step = when (step) {
        is Step.CreateFolder -> {
            // Folder creation builds the model from the step's stored strings. FolderRole.valueOf
            // throws IllegalArgumentException if step.role names no enum constant, and in that
            // case nothing reaches the server.
            gateway.createOnServer(
                Folder(
                    id = com.zaldera.mail.core.model.FolderId(step.folderId),
                    accountId = acc,
                    serverId = step.serverId,
                    name = step.name,
                    role = com.zaldera.mail.core.model.FolderRole.valueOf(step.role),
                ),
            )
            step
        }
        is Step.SetFlags -> {
            val groups = executeGroup(step.items)
            // The session is opened only when grouping yields at least one folder, so an empty
            // item list sends nothing to the server. The read flag chooses the read or flagged
            // command for every group alike.
            if (groups.isNotEmpty()) gateway.onControl(acc) { session ->
                for ((folder, uids) in groups) {
                    if (step.read) session.markRead(folder, uids, step.value)
                    else session.markFlagged(folder, uids, step.value)
                }
            }
            step
        }
        is Step.Expunge -> {
            val groups = executeGroup(step.items)
            // As with flags, expunge skips the session entirely when no item maps to a folder.
            if (groups.isNotEmpty()) gateway.onControl(acc) { session ->
                for ((folder, uids) in groups) session.expunge(folder, uids)
            }
            step
        }
        is Step.Copy -> {
            val target = folderOf(FolderId(step.targetFolderId))
                ?: throw MailException(MailError.NotFound(acc, "carpeta destino", null))
            // Take the Message-IDs from the operation's before-snapshot.
            val headerIds = op.before.associate { it.id to it.headerMessageId }
            val groups = executeGroup(step.items)
            if (groups.isNotEmpty()) gateway.onControl(acc) { session ->
                for ((folder, uids) in groups) session.copyTo(folder, uids, target)
            }
            // Pull the new copies into the target folder.
            gateway.requestFolderSync(target.id)
            step
        }
        is Step.Move -> {
            val target = folderOf(FolderId(step.targetFolderId))
                ?: throw MailException(MailError.NotFound(acc, "carpeta destino", null))
            val headerIds = op.before.associate { it.id to it.headerMessageId }
            val groups = executeGroup(step.items).toMutableMap()
            val moved = groups.values.flatten().map { it.first }.toSet()
            // Messages that are in no group but have a known Message-ID are resolved
            // by Message-ID on the server.
            val unresolved = step.items.filter { it !in moved && headerIds[it.messageId] != null }
            val unresolvedFolders = unresolved.mapNotNull { l -> folderOf(FolderId(l.folderId))?.let { l to it } }
            val result = HashMap<String, String>(step.result ?: emptyMap())
            // Unlike the other branches, this session is opened even when groups is empty, so
            // items reachable only through the Message-ID search can still be moved.
            gateway.onControl(acc) { session ->
                for ((folder, uids) in groups) session.moveTo(folder, uids, target)
                for ((loc, folder) in unresolvedFolders) {
                    val origPath = folder.serverId
                    val mid = headerIds[loc.id] ?: continue
                    // The origin folder is selected before searching because an IMAP search runs
                    // against the selected folder. An item whose search finds nothing is skipped
                    // and stays in place.
                    session.selectFolder(origPath)
                    val uid = session.searchByMessageId(mid) ?: continue
                    session.moveTo(folder, listOf(uid), target)
                }
            }
            // Give each moved item its new uid from the groups.
            val resolved = step.items.map { l ->
                groups.values.flatten().find { it.first == l }
                    ?.let { (_, newUid) -> l.copy(uid = newUid) } ?: l
            }
            // The returned step records the target's server path. Items with no matching group
            // entry keep their old uid.
            step.copy(items = resolved, targetFolderServerId = target.serverId, result = result)
        }
    }

}
