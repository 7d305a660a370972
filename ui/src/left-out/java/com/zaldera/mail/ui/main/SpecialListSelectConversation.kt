/*
 * Selects conversation c in state; an open compose is closed unless its inWindow is true.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.model.Conversation

internal class SpecialListSelectConversation(
    private val state: MainState,
    private val c: Conversation,
) : () -> Unit {
    override fun invoke() {
        state.selected_gXCYxUc = c.id_XH551vg
        if (state.compose != null && state.compose?.inWindow != true) state.closeCompose()
    }
}
