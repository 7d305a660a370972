/*
 * Converts mail mutation operations to and from a flat serializable record made of a string kind
 * tag, raw message id strings and the optional flag, target folder, tab name and keyword fields.
 * `of` maps each operation type to its tag and fills only the fields that type uses. `toModel`
 * reverses this by switching on the tag. Both must keep the same tags and field meanings for a
 * stored record to read back as the same kind of operation.
 */
package com.zaldera.mail.core.ops

import com.zaldera.mail.core.api.MailOperation
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MessageId
import kotlinx.serialization.Serializable

/** Forma serializable de una operación de mutación. */
@Serializable
data class OpSpec(
    val kind: String,
    val messageIds: List<String>,
    val flag: Boolean = false,
    val target: String? = null, // folderId destino (move, copy)
    val tab: String? = null,
    val keyword: String? = null,
) {
    /**
     * Throws when the tag is unknown. A move or copy with a null target also throws, as does a tab
     * record whose tab name is null or matches no InboxTab constant, or a keyword record with a
     * null keyword.
     */
    fun toModel(): MailOperation {
        val ids = messageIds.map { MessageId(it) }
        return when (kind) {
            "seen" -> MailOperation.SetSeen(ids, flag)
            "flagged" -> MailOperation.SetFlagged(ids, flag)
            "pinned" -> MailOperation.SetPinned(ids, flag)
            "move" -> MailOperation.Move(ids, FolderId(target!!))
            "archive" -> MailOperation.Archive(ids)
            "delete" -> MailOperation.Delete(ids, flag)
            "junk" -> MailOperation.SetJunk(ids, flag)
            "tab" -> MailOperation.SetTab(ids, InboxTab.valueOf(tab!!), flag)
            "copy" -> MailOperation.Copy(ids, FolderId(target!!))
            "keyword" -> MailOperation.SetKeyword(ids, keyword!!, flag)
            else -> error("operación desconocida $kind")
        }
    }

    companion object {
        /**
         * This when has no else branch, so a new operation type stops compilation here until it
         * gets a tag. It also needs a matching branch in toModel. Archive stores only ids, and its
         * flag stays false.
         */
        fun of(op: MailOperation): OpSpec {
            val ids = op.messageIds.map { it.value }
            return when (op) {
                is MailOperation.SetSeen -> OpSpec("seen", ids, flag = op.seen)
                is MailOperation.SetFlagged -> OpSpec("flagged", ids, flag = op.flagged)
                is MailOperation.SetPinned -> OpSpec("pinned", ids, flag = op.pinned)
                is MailOperation.Move -> OpSpec("move", ids, target = op.target.value)
                is MailOperation.Archive -> OpSpec("archive", ids)
                is MailOperation.Delete -> OpSpec("delete", ids, flag = op.permanent)
                is MailOperation.SetJunk -> OpSpec("junk", ids, flag = op.junk)
                is MailOperation.SetTab -> OpSpec("tab", ids, flag = op.always, tab = op.tab.name)
                is MailOperation.Copy -> OpSpec("copy", ids, target = op.target.value)
                is MailOperation.SetKeyword -> OpSpec("keyword", ids, flag = op.add, keyword = op.keyword)
            }
        }
    }
}
