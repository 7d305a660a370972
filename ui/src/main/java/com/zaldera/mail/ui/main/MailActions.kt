package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.MailOperation
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.b1_toast_blocked
import com.zaldera.mail.ui.resources.b1_toast_ignored
import com.zaldera.mail.ui.resources.m1_undo_done
import com.zaldera.mail.ui.resources.m1_undo_too_late
import com.zaldera.mail.ui.resources.main_toast_archived
import com.zaldera.mail.ui.resources.main_toast_deleted
import com.zaldera.mail.ui.resources.main_toast_junk
import com.zaldera.mail.ui.resources.main_toast_move
import com.zaldera.mail.ui.resources.main_toast_move_to_tab
import com.zaldera.mail.ui.resources.main_trash
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString

class MailActions(
    internal val services: MailServices,
    internal val state: MainState,
    private val scope: CoroutineScope,
    private val folders: () -> List<Folder>,
) {
    /**
     * Null when the selected conversation is not among the visible rows.
     */
    val selection: Conversation? get() = state.visibleRows.firstOrNull { it.id == state.selected }

    /** Messages of the thread, or just the latest one when the store has none. */
    private suspend fun thread(c: Conversation): List<MessageSummary> =
        services.store.conversationMessages(c.id).first().ifEmpty { listOf(c.latest) }

    /** Ids of the conversation's messages that belong to the current mailbox (every message
     *  while searching), falling back to the latest message. */
    private suspend fun inScope(c: Conversation): List<MessageId> {
        val byId = folders().associateBy(Folder::id)
        val mailbox = state.mailbox
        val thread = thread(c)
        val visible = if (state.search != null) thread else thread.filter { m ->
            val f = byId[m.folderId]
            when (val mb = mailbox) {
                is MailboxSelector.Unified -> f?.role == mb.role
                is MailboxSelector.InFolder -> m.folderId == mb.folderId
                MailboxSelector.Flagged -> m.flags.flagged
            }
        }
        // Never returns an empty list, so operations always get at least the latest message.
        return visible.ifEmpty { listOf(c.latest) }.map { it.id }
    }

    // ---- Optimistic mutations ---------------------------------------------------

    /**
     * Snooze: hides the row right away (unless it is already snoozed), then hands the
     * conversation to the snooze service.
     */
    fun snooze(c: Conversation, until: Instant, earlyOnReply: Boolean) {
        val pro = services.pro ?: return
        if (state.removing[c.id] == true) return
        val wasSnoozed = pro.snooze.snoozed.value.any { it.conversationId == c.id }
        val next = nextAfter(c)
        // An already snoozed conversation keeps its row and skips the animation delay; only its
        // snooze time changes.
        if (!wasSnoozed) state.removing[c.id] = true
        scope.launch {
            if (!wasSnoozed) delay(230L)
            // A failing snooze must not leave the row hidden, so the cleanup below always runs.
            runCatching {
                pro.snooze.snooze(c.id, until, earlyOnReply)
            }
            if (!wasSnoozed) {
                state.removing.remove(c.id)
                if (state.selected == c.id) state.selected = next?.id
            }
            state.contextMenu = null
        }
    }

    /** The conversation below (or above) `c` in the current list. */
    private fun nextAfter(c: Conversation): Conversation? {
        val rows = state.visibleRows
        val i = rows.indexOfFirst { it.id == c.id }
        if (i < 0) return null
        // Prefer the row below and fall back to the one above. Null when `c` is the only row or
        // not in the list.
        return rows.getOrNull(i + 1) ?: rows.getOrNull(i - 1)
    }

    /** Animate out: hide row, advance selection, then enqueue against the service and show
     *  an undo toast once the operation is queued. */
    private fun removeWith(
        c: Conversation,
        message: suspend () -> String,
        op: suspend (List<MessageId>) -> MailOperation,
    ) {
        // A second trigger while the row is still animating out is ignored, so the operation is
        // never enqueued twice.
        if (state.removing[c.id] == true) return
        val next = nextAfter(c)
        state.removing[c.id] = true
        scope.launch {
            // Resolve the ids before the delay so they reflect the mailbox and search that were
            // active when the action started.
            val ids = inScope(c)
            delay(230L) // remove-up animation
            // A failed enqueue yields null. The row still comes back into the list, but no undo
            // toast is shown.
            val id = runCatching { services.operations.enqueue(op(ids)) }.getOrNull()
            state.removing.remove(c.id)
            // Advance only if the selection still points at this row. The user may have picked
            // another row during the delay.
            if (state.selected == c.id) state.selected = next?.id
            state.contextMenu = null
            val text = message()
            if (id != null && text.isNotEmpty()) {
                state.showToast(text) {
                    services.operations.undo(id)
                    state.selected = c.id
                }
            }
        }
    }

    fun delete(c: Conversation? = selection) {
        if (c == null) return
        removeWith(
            c,
            {
                val trash = folders().firstOrNull {
                    it.accountId == c.accountId && it.role == FolderRole.TRASH
                }?.name ?: getString(Res.string.main_trash)
                getString(Res.string.main_toast_deleted, trash)
            },
            { ids -> MailOperation.Delete(ids) },
        )
    }

    fun archive(c: Conversation? = selection) {
        if (c == null) return
        removeWith(c, { getString(Res.string.main_toast_archived) }, { ids -> MailOperation.Archive(ids) })
    }

    fun junk(c: Conversation? = selection) {
        if (c == null) return
        removeWith(c, { getString(Res.string.main_toast_junk) }, { ids -> junkOperation(ids) })
    }

    fun move(c: Conversation? = selection, target: FolderId) {
        if (c == null) return
        // An unknown target folder makes this a no-op, with no animation.
        val name = folders().firstOrNull { it.id == target }?.name ?: return
        removeWith(
            c,
            { getString(Res.string.main_toast_move, name) },
            { ids -> MailOperation.Move(ids, target) },
        )
    }

    fun moveToTab(c: Conversation? = selection, tab: InboxTab) {
        if (c == null) return
        removeWith(
            c,
            { getString(Res.string.main_toast_move_to_tab) },
            { ids -> moveToTabOperation(ids, tab) },
        )
    }

    /**
     * Block the sender: add the address to the block list and mark their messages in this
     * conversation as junk.
     */
    fun blockSender(c: Conversation? = selection) {
        if (c == null) return
        // Stored lowercase so adding and removing hit the same block-list entry. A blank address
        // aborts before anything changes.
        val email = c.latest.from.email.lowercase().takeIf { it.isNotBlank() } ?: return
        val display = c.latest.from.display
        if (state.removing[c.id] == true) return
        val next = nextAfter(c)
        state.removing[c.id] = true
        scope.launch {
            services.settings.update {
                it.copy(blockedSenders = it.blockedSenders + email)
            }
            // The sender's messages in the thread, or the mailbox's scope when there are none.
            val movedAll = thread(c).filter { it.from.email.equals(email, ignoreCase = true) }
                .map { it.id }
                .ifEmpty { inScope(c) }
            delay(230L)
            val id = runCatching { services.operations.enqueue(MailOperation.SetJunk(movedAll, true)) }
                .getOrNull()
            state.removing.remove(c.id)
            if (state.selected == c.id) state.selected = next?.id
            state.contextMenu = null
            // The toast is shown even if enqueueing failed. Its undo always removes the block
            // entry, but restores messages only when an operation was queued.
            state.showToast(getString(Res.string.b1_toast_blocked, display)) {
                services.settings.update {
                    it.copy(blockedSenders = it.blockedSenders - email)
                }
                if (id != null) {
                    services.operations.undo(id)
                }
                state.selected = c.id
            }
        }
    }

    /**
     * Ignore the conversation: remember it as ignored and delete its messages that are
     * outside Trash and Sent.
     */
    fun ignore(c: Conversation? = selection) {
        if (c == null) return
        if (state.removing[c.id] == true) return
        val next = nextAfter(c)
        state.removing[c.id] = true
        scope.launch {
            services.settings.update {
                it.copy(ignoredConversations = it.ignoredConversations + c.id.value)
            }
            // Everything but Trash/Sent is deleted; falls back to the mailbox's scope.
            val folderById = folders().associateBy(Folder::id)
            // A message whose folder is not in the list has a null role, so it counts as outside
            // Trash/Sent and is deleted.
            val all = thread(c).filter { m ->
                folderById[m.folderId]?.role !in setOf(FolderRole.TRASH, FolderRole.SENT)
            }.map { it.id }.ifEmpty { inScope(c) }
            delay(230L)
            val id = runCatching { services.operations.enqueue(MailOperation.Delete(all)) }
                .getOrNull()
            state.removing.remove(c.id)
            if (state.selected == c.id) state.selected = next?.id
            state.contextMenu = null
            state.showToast(getString(Res.string.b1_toast_ignored)) {
                services.settings.update {
                    it.copy(ignoredConversations = it.ignoredConversations - c.id.value)
                }
                if (id != null) {
                    services.operations.undo(id)
                }
                state.selected = c.id
            }
        }
    }

    /** Thread-wide seen flags. `null` target = mark read when the conversation is unread,
     *  otherwise unread. */
    fun setSeen(c: Conversation? = selection, seen: Boolean? = null) {
        if (c == null) return
        // With no explicit target, an unread conversation becomes read (true) and a read one
        // becomes unread (false).
        val target = seen ?: c.isUnread
        scope.launch {
            // Only messages whose flag differs are sent; nothing is enqueued when all already
            // match.
            val ids = thread(c).filter { it.flags.seen != target }.map { it.id }
            if (ids.isNotEmpty()) services.operations.enqueue(MailOperation.SetSeen(ids, target))
        }
    }

    /** Flag every message in scope when any message of the thread is unflagged, otherwise
     *  unflag them. */
    fun toggleFlag(c: Conversation? = selection) {
        if (c == null) return
        scope.launch {
            val thread = thread(c)
            // The direction comes from the whole thread, but only in-scope ids change. For
            // example, in a thread of three where the only unflagged message is in another folder,
            // the in-scope messages are set flagged again.
            val anyUnflagged = thread.any { !it.flags.flagged }
            val ids = inScope(c)
            if (ids.isNotEmpty()) services.operations.enqueue(MailOperation.SetFlagged(ids, anyUnflagged))
        }
    }

    /** Pins or unpins the conversation's messages in scope. */
    fun togglePin(c: Conversation? = selection) {
        if (c == null) return
        scope.launch {
            val ids = inScope(c)
            // The new pin state comes from the conversation's flag, not from the individual
            // messages.
            services.operations.enqueue(MailOperation.SetPinned(ids, !c.pinned))
        }
    }

    // ---- Compose session -------------------------------------------------------

    /** Open compose. NEW starts a fresh draft; every other mode needs a selected
     *  conversation. */
    fun compose(mode: ComposeMode) {
        val source = when (mode) {
            ComposeMode.NEW -> null
            else -> state.selected ?: return // every mode but NEW acts on what's selected
        }
        state.openCompose(ComposeRequest(mode, source))
    }

    /**
     * Undo a send while it is still held: cancel it and reopen the draft in compose, falling
     * back to the held copy when the stored draft can't be read.
     */
    fun undoSend() {
        val held = state.undoSend ?: return
        // Cleared before the launch, so repeated calls cancel the held send only once.
        state.undoSend = null
        scope.launch {
            // False means the send can no longer be stopped; the draft is left as sent.
            if (!services.sender.cancel(held.draftId)) {
                state.showToast(getString(Res.string.m1_undo_too_late))
                return@launch
            }
            val draft = runCatching { services.sender.draft(held.draftId).first() }.getOrNull()
                ?: held.draft.copy(id = held.draftId)
            state.openCompose(ComposeRequest(draft.mode, null, draft = draft))
            state.showToast(getString(Res.string.m1_undo_done))
        }
    }

    // ---- Undo ---------------------------------------------------------------

    fun undo() {
        // A pending send takes priority over the toast's undo.
        if (state.undoSend != null) return undoSend()
        // Captured before the launch so a toast replaced in the meantime cannot swap which undo
        // runs.
        val u = state.toast?.undo
        scope.launch {
            // Hide the toast first so its undo cannot be triggered a second time.
            state.toast = null
            u?.invoke()
        }
    }
}
