/*
 * Selects one conversation by writing its id into the main state when invoked.
 */
package com.zaldera.mail.ui.calm

import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.ui.main.MainState

internal class WaitingListSelectAction(
    private val state: MainState,
    private val c: Conversation,
) : () -> Unit {
    override operator fun invoke() {
        state.selected = c.id
    }
}
