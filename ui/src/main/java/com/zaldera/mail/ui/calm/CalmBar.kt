/*
 * Models three closed alternatives, each wrapping one value: a message summary, a pile item or a
 * follow-up item.
 */
package com.zaldera.mail.ui.calm

import com.zaldera.mail.core.api.FollowUpItem
import com.zaldera.mail.core.api.PileItem
import com.zaldera.mail.core.model.MessageSummary

sealed interface CalmBar {
    data class Why(val message: MessageSummary) : CalmBar

    data class InPile(val item: PileItem) : CalmBar

    data class Follow(val item: FollowUpItem) : CalmBar
}
