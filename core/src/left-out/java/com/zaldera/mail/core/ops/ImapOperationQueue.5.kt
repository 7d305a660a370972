package com.zaldera.mail.core.ops

import com.zaldera.mail.core.api.InboxClassifier
import com.zaldera.mail.core.api.MailOperation
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.api.SenderRule
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.sync.PendingGuard
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.first

class ImapOperationQueue(
    private val store: MailStore,
    private val writer: MailStoreWriter,
    // Optional: tab-learning ("Always ‹Tab›") writes sender rules into it.
    private val classifier: InboxClassifier? = null,
) : OperationQueue, PendingGuard {

    private suspend fun folderOf(id: FolderId): Folder? =
        store.folders(id.accountOf()).first().find { it.id == id }

    /**
     * Resolve a user operation into local changes (applied immediately) plus the
     * remote steps of a [QueuedOp]; returns null when nothing changes.
     */
    private suspend fun plan(
        groupId: String,
        op: MailOperation,
        accountId: AccountId,
        summaries: List<MessageSummary>,
        now: Instant,
    ): QueuedOp? {
        // The folder list is read once, so role checks in this plan all see the same snapshot.
        val folderById = store.folders(accountId).first().associateBy { it.id }
        val steps = mutableListOf<Step>()
        var removeLocally = false
        val touched = summaries
        val newSenderRules = mutableListOf<String>() // sender addresses learned by a tab op

        // `local` = the messages the op applies to.
        val local = when (op) {
            // ---- flags ----
            is MailOperation.SetSeen -> {
                val t = touched.filter { it.flags.seen != op.seen }
                writer.updateMessages(t.map { it.id }) { it.copy(flags = it.flags.copy(seen = op.seen)) }
                t
            }
            is MailOperation.SetFlagged -> {
                val t = touched.filter { it.flags.flagged != op.flagged }
                writer.updateMessages(t.map { it.id }) { it.copy(flags = it.flags.copy(flagged = op.flagged)) }
                flagsStep(steps, t, "\\Flagged", op.flagged)
                t
            }
            is MailOperation.SetPinned -> { // $Pinned is a custom keyword, so its step is best-effort
                val t = touched.filter { it.pinned != op.pinned }
                writer.updateMessages(t.map { it.id }) { it.copy(pinned = op.pinned) }
                flagsStep(steps, t, "\$Pinned", op.pinned, bestEffort = true)
                t
            }
            is MailOperation.SetKeyword -> {
                val t = touched.filter { (op.keyword in it.flags.keywords) != op.add }
                writer.updateMessages(t.map { it.id }) { s ->
                    s.copy(flags = s.flags.copy(keywords = if (op.add) s.flags.keywords + op.keyword else s.flags.keywords - op.keyword))
                }
                flagsStep(steps, t, op.keyword, op.add, bestEffort = true)
                t
            }

            // ---- move (arbitrary target folder) ----
            is MailOperation.Move -> {
                val dest = folderOf(op.target)
                moveTo(accountId, steps, touched, role = null, explicitDest = dest)
                touched
            }

            // ---- move to Archive: skip messages already in Archive (no-op when already filed there) ----
            is MailOperation.Archive -> {
                moveTo(accountId, steps, touched, role = FolderRole.ARCHIVE, explicitDest = null)
                touched
            }

            // ---- delete: to Trash, or permanently if requested or already in Trash/Junk ----
            is MailOperation.Delete -> {
                val perm = mutableListOf<MessageSummary>()
                val soft = mutableListOf<MessageSummary>()

                for (m in touched) {
                    val f = folderById[m.folderId]
                    // A message whose folder is missing from the snapshot counts as not in
                    // Trash/Junk, so it goes to Trash rather than being expunged.
                    if (op.permanent || f?.role == FolderRole.TRASH || f?.role == FolderRole.JUNK)
                        perm.add(m)
                    else
                        soft.add(m)
                }

                if (soft.isNotEmpty()) moveTo(accountId, steps, soft, role = FolderRole.TRASH, explicitDest = null)
                if (perm.isNotEmpty()) {
                    steps.add(Step.Expunge(perm.map(::loc)))
                    // Permanently deleted messages leave the local store now, before the Expunge
                    // step runs remotely.
                    writer.removeMessages(perm.map { it.id })
                    removeLocally = true
                }
                touched
            }

            is MailOperation.SetJunk -> { // set one junk keyword, clear the other, and file the messages
                if (op.junk) {
                    // The junk keyword steps are queued for every message, not only those whose
                    // state differs.
                    flagsStep(steps, touched, "\$Junk", true, bestEffort = true)
                    flagsStep(steps, touched, "\$NotJunk", false, bestEffort = true)
                    moveTo(accountId, steps, touched, role = FolderRole.JUNK, explicitDest = null)
                } else {
                    flagsStep(steps, touched, "\$NotJunk", true, bestEffort = true)
                    flagsStep(steps, touched, "\$Junk", false, bestEffort = true)
                    // The junk keywords change on every message, but only those currently in Junk
                    // move back to Inbox; the rest stay where they are.
                    val fromJunk = touched.filter { folderById[it.folderId]?.role == FolderRole.JUNK }
                    moveTo(accountId, steps, fromJunk, role = FolderRole.INBOX, explicitDest = null)
                }
                touched
            }

            // ---- tab assignment (local-only) ----
            is MailOperation.SetTab -> {
                // Messages with no tab are left unchanged, as are those already on the requested
                // tab.
                val t = touched.filter { it.tab != null && it.tab != op.tab }
                writer.updateMessages(t.map { it.id }) { it.copy(tab = op.tab) }
                val c = classifier
                if (op.always && c != null) {
                    val existing = c.userRules.value.map { it.pattern }.toSet()
                    // Addresses are lowercased before comparing with existing patterns, so "Bob@X"
                    // and "bob@x" count as one sender.
                    touched.map { it.from.email.lowercase() }.filter { it.isNotBlank() }.distinct().forEach { email ->
                        if (email !in existing) newSenderRules.add(email)
                        // The rule is set for every distinct sender, including ones that already
                        // have a rule, so an existing rule's tab is overwritten; only new senders
                        // go into newSenderRules.
                        c.setRule(SenderRule(email, op.tab))
                    }
                }
                t
            }

            // ---- copy into another folder, skipping messages already there ----
            is MailOperation.Copy -> {
                val dest = folderOf(op.target)
                if (dest != null) {
                    val copying = touched.filter { it.folderId != dest.id }
                    // If the target folder isn't found, no Copy step is added.
                    if (copying.isNotEmpty()) steps.add(Step.Copy(copying.map(::loc), dest.id, dest.serverId))
                }
                touched
            }
        }

        // Seen changes are mirrored to the server as a `\Seen` flag step.
        if (op is MailOperation.SetSeen)
            // The `\Seen` step is added here rather than in the SetSeen branch, and only for
            // messages whose seen state actually changed.
            flagsStep(steps, local, "\\Seen", op.seen)

        // A tab op with "always" still queues even when no message changes tab, because newly
        // learned sender rules must be carried in the QueuedOp.
        if (local.isEmpty() && steps.isEmpty() && newSenderRules.isEmpty()) return null // no-op
        // Each planned part gets its own random id; groupId ties together the parts of one user
        // action.
        return QueuedOp(
            id = "part-${UUID.randomUUID()}", groupId = groupId, accountId = accountId,
            op = OpSpec.of(op), enqueuedAt = now.toEpochMilli(), steps = steps,
            touched = touched.map { SummarySnap.of(it) }, removeLocally = removeLocally,
            newTabSenderRules = newSenderRules,
        )
    }

    /** Append a `+`/`-` flag step for the messages whose state the op actually changes. */
    private fun flagsStep(
        steps: MutableList<Step>,
        changed: List<MessageSummary>,
        flag: String,
        add: Boolean,
        bestEffort: Boolean = false,
    ) {
        if (changed.isNotEmpty())
            steps.add(Step.Flag(changed.map(::loc), flag, add, bestEffort = bestEffort))
    }

    /**
     * Append a [Step.Move] for the items, grouped into one step per
     * (source, destination) pair: a step is a single IMAP UID-MOVE and can address one source
     * folder, so a mixed selection must be split. The destination resolves:
     * [explicitDest] (an arbitrary move) wins, else the folder with [role] (Trash /
     * Junk / Inbox). Items already in the destination are skipped, and the whole op no-ops when
     * nothing moves or the target folder can't be found.
     */
    private suspend fun moveTo(
        accountId: AccountId,
        steps: MutableList<Step>,
        items: List<MessageSummary>,
        role: FolderRole?,
        explicitDest: Folder?,
    ) {
        // Keep only items NOT already in their destination folder. If nothing remains (e.g. Archive
        // on messages already filed there) we return without adding a step → a no-op.
        val effective =
            items
                .filter { it.folderId != if (explicitDest != null) explicitDest.id else store.folders(accountId).first().firstOrNull { f -> f.role == role }?.id }
        if (effective.isEmpty()) return
        val source = effective.first().folderId
        // If no folder has the requested role, no step is added, but messages already filtered
        // above still count as the op's local set.
        val dest = explicitDest ?: store.folders(accountId).first().firstOrNull { it.role == role } ?: return
        // For example, two messages from Inbox and one from Sent make two Move steps with the same
        // destination.
        if (effective.any { it.folderId != source }) { // one step per source folder
            effective.groupBy { it.folderId }.forEach { (sourceFolder, locations) ->
                steps.add(Step.Move(locations=locations.map(::loc), destFolderRaw=dest.id, destFolder=dest.serverId, sourceFolder=sourceFolder))
            }
        }
        else { // single source folder
            steps.add(Step.Move(locations=effective.map(::loc), destFolderRaw=dest.id, destFolder=dest.serverId, sourceFolder=source))
        }
    }
}
