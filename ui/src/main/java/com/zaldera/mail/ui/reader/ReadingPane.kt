package com.zaldera.mail.ui.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zaldera.mail.core.model.ConversationId

/**
 * Right pane of the reader: a [ConversationView] for the focused
 * conversation, or [EmptyReadingPane] when no conversation is focused.
 */
@Composable
fun ReadingPane(
    conversationId: ConversationId?,
    modifier: Modifier = Modifier,
) {
    // Returning before any remember call means a null id drops the remembered state, so the next
    // focused conversation starts with a fresh ReaderPaneState.
    if (conversationId == null) {
        EmptyReadingPane(modifier)
        return
    }

    // Not keyed on conversationId, so this state is kept when switching from one conversation to
    // another.
    val pane = remember { ReaderPaneState() }
    // Every reader event is ignored in this pane.
    val callbacks = remember {
        ReaderCallbacks(
            { _, _ -> },
            { },
            { },
            { _, _ -> },
        )
    }
    ConversationView(
        conversationId = conversationId,
        paneState = pane,
        callbacks = callbacks,
        modifier = modifier,
    )
}
