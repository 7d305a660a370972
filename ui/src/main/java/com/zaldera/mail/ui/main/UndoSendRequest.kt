package com.zaldera.mail.ui.main

import androidx.compose.runtime.Immutable
import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.model.DraftId

/** One pending request to undo a sent message.
 *  [startMs]/[endMs] are the countdown's start and end instants. [subject] is
 *  the sent message's subject. */
@Immutable
data class UndoSendRequest(
    val draftId: DraftId,
    val subject: String,
    val startMs: Long,
    val endMs: Long,
    /** The draft that produced this send. */
    val draft: Draft,
)
