/*
 * Keeps a conversation group's properties in a GroupData record that is created only when a value
 * is first written. With no record, each getter returns a fixed default: null, 0, false,
 * Long.MAX_VALUE for minDate, and Long.MIN_VALUE for maxDate. Setters skip allocation when they
 * would write that default, except minDate and maxDate, which always allocate.
 */
package com.zaldera.mail.core.thread

import com.zaldera.mail.core.model.ConversationId

/** One conversation group; its data is allocated lazily. */
internal class Group {
    var parent: Group? = null
    private var groupData: GroupData? = null

    /**
     * Creates and stores the record on the first call, and later calls return that same instance
     * until dropData.
     */
    private fun data(): GroupData {
        return groupData ?: GroupData().also { groupData = it }
    }

    /**
     * Afterwards every getter returns its default again, and the next allocating write starts from
     * a fresh record.
     */
    fun dropData() {
        groupData = null
    }

    var conv: ConversationId?
        get() = groupData?.conv
        set(v) {
            // Writing null with no record is skipped because the getter already yields null, and
            // the setters below use the same guard.
            if (v != null || groupData != null) data().conv = v
        }
    var minDate: Long
        get() = groupData?.minDate ?: Long.MAX_VALUE
        set(v) {
            data().minDate = v
        }
    var head: Msg?
        get() = groupData?.head
        set(v) {
            if (v != null || groupData != null) data().head = v
        }
    var tail: Msg?
        get() = groupData?.tail
        set(v) {
            if (v != null || groupData != null) data().tail = v
        }
    var size: Int
        get() = groupData?.size ?: 0
        set(v) {
            if (v != 0 || groupData != null) data().size = v
        }
    var gm: Long?
        get() = groupData?.gm
        set(v) {
            if (v != null || groupData != null) data().gm = v
        }
    var participants: HashSet<String>?
        get() = groupData?.participants
        set(v) {
            if (v != null || groupData != null) data().participants = v
        }
    var rootSubject: String?
        get() = groupData?.rootSubject
        set(v) {
            if (v != null || groupData != null) data().rootSubject = v
        }
    var earliestOrphanReply: Boolean
        get() = groupData?.earliestOrphanReply ?: false
        set(v) {
            if (v || groupData != null) data().earliestOrphanReply = v
        }
    var maxDate: Long
        get() = groupData?.maxDate ?: Long.MIN_VALUE
        set(v) {
            data().maxDate = v
        }
    var rootSender: String?
        get() = groupData?.rootSender
        set(v) {
            if (v != null || groupData != null) data().rootSender = v
        }
    var rootAutomated: Boolean
        get() = groupData?.rootAutomated ?: false
        set(v) {
            if (v || groupData != null) data().rootAutomated = v
        }
}
