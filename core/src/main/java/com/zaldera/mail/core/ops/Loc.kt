package com.zaldera.mail.core.ops

import kotlinx.serialization.Serializable

/**
 * Where a message lives: its id, its folder and, if known, its uid.
 * All three fields are required when decoding; [uid] may be null.
 */
@Serializable
data class Loc(
    val messageId: String,
    val folderId: String,
    val uid: Long?,
)
