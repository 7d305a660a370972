package com.zaldera.mail.ui.reader

import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.render.MessageViewEvent

/** Callbacks the reader pane invokes. */
class ReaderCallbacks(
    val compose: (ComposeMode, MessageSummary) -> Unit,
    val toast: (String) -> Unit,
    val link: (MessageViewEvent.LinkClicked) -> Unit,
    val unsubscribe: (MessageSummary, String) -> Unit,
)
