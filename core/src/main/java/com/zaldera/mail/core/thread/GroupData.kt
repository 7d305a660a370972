/*
 * Mutable record behind Group whose initial values equal the defaults Group's getters return
 * without a record, so creating it changes no read.
 */
package com.zaldera.mail.core.thread

import com.zaldera.mail.core.model.ConversationId

internal class GroupData {
    var conv: ConversationId? = null
    var minDate: Long = Long.MAX_VALUE
    var head: Msg? = null
    var tail: Msg? = null
    var size: Int = 0
    var gm: Long? = null
    var participants: HashSet<String>? = null
    var rootSubject: String? = null
    var earliestOrphanReply: Boolean = false
    var maxDate: Long = Long.MIN_VALUE
    var rootSender: String? = null
    var rootAutomated: Boolean = false
}
