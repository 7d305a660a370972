/*
 * Serializable step variants under one sealed base, so kotlinx.serialization can encode and decode
 * any of them polymorphically, with each variant's fixed serial name identifying it in the encoded
 * data.
 */
package com.zaldera.mail.core.ops

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class Step {
    /**
     * Decoding matches the serial name rather than the class name, so changing it breaks reading
     * steps already encoded.
     */
    @Serializable @SerialName("flags")
    data class SetFlags(
        val items: List<Loc>,
        val flags: List<String>,
        val add: Boolean,
        val bestEffort: Boolean = false,
    ) : Step()

    @Serializable @SerialName("copy")
    data class Copy(
        val items: List<Loc>,
        val targetFolderId: String,
        val targetServerId: String,
    ) : Step()

    /** result: optional per-item mapping recorded for the move; null when absent. */
    @Serializable @SerialName("move")
    data class Move(
        val items: List<Loc>,
        val targetFolderId: String,
        val targetServerId: String,
        val result: Map<String, Long>? = null,
    ) : Step()

    @Serializable @SerialName("expunge")
    data class Expunge(val items: List<Loc>) : Step()

    /**
     * With no defaults here, encoded data must carry all four fields to decode.
     */
    @Serializable @SerialName("create")
    data class CreateFolder(
        val folderId: String,
        val serverId: String,
        val name: String,
        val role: String,
    ) : Step()
}
