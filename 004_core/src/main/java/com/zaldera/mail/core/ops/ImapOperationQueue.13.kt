package com.zaldera.mail.core.ops

import com.fsck.k9.mail.store.imap.ImapSession
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.sync.PendingGuard

// This file shows part of the ImapOperationQueue class: private helpers that apply flag changes,
// expunges, copies and moves to messages grouped by folder, and that resolve message UIDs on the server.
// Members used here but declared in other parts:
//   private fun execute_2971XOM_selectRw(session: ImapSession, folder: Folder, uids: Collection<Long> = ...)
class ImapOperationQueue : OperationQueue, PendingGuard {

    private fun applyFlags(
        groups: Map<Folder, List<Pair<Loc, Long>>>, step: Step.SetFlags, s: ImapSession,
    ) {
        groups.forEach { (folder, items) ->
            val uids = items.map { it.second }
            // STORE needs the folder selected read-write. A read-only selection would reject the
            // change.
            execute_2971XOM_selectRw(s, folder, uids)
            s.store(uids, step.flags, step.add)
        }
    }

    private fun expungeGroups(groups: Map<Folder, List<Pair<Loc, Long>>>, s: ImapSession) {
        groups.forEach { (f, items) ->
            val uids = items.map { it.second }
            execute_2971XOM_selectRw(s, f, uids)
            // Messages must carry \Deleted before expunge removes them. Passing uids limits the
            // expunge to these messages.
            s.store(uids, listOf("\\Deleted"), true)
            s.expunge(uids)
        }
    }

    /**
     * Copy the resolved messages to [target], skipping those whose Message-ID is already found
     * in [target] and those whose folder already is [target].
     */
    private fun copyMissing(
        groups: Map<Folder, List<Pair<Loc, Long>>>,
        target: Folder,
        headerIds: Map<String, String>,
        s: ImapSession,
    ) {
        // Only messages with a known Message-ID can be checked for duplicates in the target.
        val wanted = groups.values.flatten().mapNotNull { headerIds[it.first.messageId] }.toSet()
        val present = HashSet<String>()
        // The target is selected only when there is something to search for.
        if (wanted.isNotEmpty()) {
            execute_2971XOM_selectRw(s, target)
            wanted.forEach { mid ->
                if (s.uidSearch("HEADER Message-ID " + imapQuoted("<$mid>")).isNotEmpty()) present += mid
            }
        }
        groups.forEach { (f, items) ->
            if (f.id == target.id) return@forEach // no-op: already in target
            // A row with no Message-ID in headerIds is never in present, so it is always copied.
            val uids = items.filter { headerIds[it.first.messageId] !in present }.map { it.second }
            if (uids.isNotEmpty()) {
                execute_2971XOM_selectRw(s, f, uids)
                s.copy(uids, target.serverId)
            }
        }
    }

    private fun moveResolved(
        unresolved: List<Pair<Loc, Folder>>, headerIds: Map<String, String>,
        groups: MutableMap<Folder, List<Pair<Loc, Long>>>, target: Folder,
        result: HashMap<String, Long>, s: ImapSession,
    ) {
        // Look up missing UIDs by Message-ID, taking the highest match
        unresolved.forEach { (l, f) ->
            execute_2971XOM_selectRw(s, f)
            // Only the highest matching UID is taken. An unresolved row with no match is never
            // added to groups, so it is not moved.
            s.uidSearch("HEADER Message-ID " + imapQuoted("<${headerIds[l.messageId]}>"))
                .maxOrNull()?.let { groups[f] = groups[f].orEmpty() + (l to it) }
        }
        groups.forEach { (f, items) ->
            if (f.id == target.id) return@forEach // no-op: already in target
            val uids = items.map { it.second }
            execute_2971XOM_selectRw(s, f, uids)
            val mapping = s.move(uids, target.serverId)
            // The mapping may be null. Then result gains no entries, and the moved rows keep no
            // new UID.
            mapping?.map?.forEach { (from, to) -> result[from.toString()] = to }
        }
    }

    /** Fills in the new uid for rows already in the move's target folder that have no uid yet. */
    private fun resolveUid(step: Step.Move, newUid: Map<String, Long?>, m: MessageSummary) =
        if (m.folderId != step.targetFolderId || m.uid != null) m
        else m.copy(uid = newUid[m.id.key]) // uid stays null when no new uid was recorded

    /** Move to [target]: folder changes and the uid is cleared; into INBOX the tab is kept (default FOCUSED), elsewhere cleared. */
    private fun moveToTarget(target: Folder, m: MessageSummary) = m.copy(
        folderId = target.id,
        uid = null,
        tab = if (target.role == FolderRole.INBOX) (m.tab ?: InboxTab.FOCUSED) else null)

    /** Renders [value] as an IMAP quoted string; line breaks cannot appear inside one and are dropped. */
    private fun imapQuoted(value: String): String =
        "\"" + value.filterNot { it == '\r' || it == '\n' }
            .replace("\\", "\\\\")
            .replace("\"", "\\\"") + "\""
}
