package com.zaldera.mail.render

import androidx.compose.runtime.Immutable
import com.zaldera.mail.core.api.SanitizedHtml

/** What a [MessageView] is asked to render. Built from a [SanitizedHtml] result or plain text. */
@Immutable
sealed interface MessageContent {
    /** Identifies the content being rendered. */
    val key: String

    /**
     * Only constructor properties take part in equals and copy, so plainText is recomputed per
     * instance. Remote loading stays off unless allowRemote is set.
     */
    data class Html(
        override val key: String,
        val sanitized: SanitizedHtml,
        val inline: InlineResources = InlineResources.None,
        /** Whether remote resources may be loaded. */
        val allowRemote: Boolean = false,
    ) : MessageContent {
        /** Plain text of the sanitized HTML, computed lazily and cached. */
        val plainText: String by lazy { PlainTextMessageView.htmlToText(sanitized.html) }
    }

    data class Plain(
        override val key: String,
        val text: String,
    ) : MessageContent
}
