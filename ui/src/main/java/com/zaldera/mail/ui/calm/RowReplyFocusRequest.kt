package com.zaldera.mail.ui.calm

import androidx.compose.ui.focus.FocusRequester

/** Request focus for the reply field, ignoring failures. */
internal fun rowReplyFocusRequest(focus: FocusRequester) {
    // Throws when not yet attached to a focusable node; such failures are dropped.
    runCatching { focus.requestFocus() }
}
