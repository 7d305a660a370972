package com.zaldera.mail.ui.calm

import androidx.compose.runtime.State
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.ui.main.MailActions
import com.zaldera.mail.ui.main.MainState

/**
 * Selects the conversation and, if the settings say "mark as read
 * immediately" (= 0 s), marks it read right away.
 */
class PileListSelectAction(
    private val state: MainState,
    private val conversation: Conversation,
    private val actions: MailActions,
    private val settingsDelegate: State<AppSettings>,
) : () -> Unit {
    override fun invoke() {
        state.selected = conversation.id
        // Read conversations are only selected and never reach setSeen.
        if (!conversation.isUnread) return
        // Only exactly 0 marks read here; any other delay leaves the conversation unread.
        if (settingsDelegate.value.markReadAfterSeconds == 0) {
            actions.setSeen(conversation, seen = true)
        }
    }
}
