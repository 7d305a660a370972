package com.zaldera.mail.core.thread

import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.MessageId

/** Message node in one account's threading state; [prev] and [next]
 *  link it into the member list of its [group]. */
internal class Msg(
    val id: MessageId,
    val key: Long,
    var group: Group,
    var conv: ConversationId?,
    val excluded: Boolean,
) {
    /**
     * Null at the list's ends.
     */
    var prev: Msg? = null
    var next: Msg? = null
}
