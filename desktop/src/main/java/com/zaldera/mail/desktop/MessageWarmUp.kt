package com.zaldera.mail.desktop

import com.zaldera.mail.render.MessageView
import com.zaldera.mail.render.MessageViews

// Warms up the message view off the critical path.
internal class MessageWarmUp(private val messageView: MessageView) {
    fun run() {
        // The warm-up runs synchronously on the caller's thread.
        MessageViews.warmUp(messageView)
    }
}
