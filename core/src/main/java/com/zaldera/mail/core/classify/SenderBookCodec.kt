/*
 * Converts sender book entries to and from compact JSON with short field names. Encoding sorts
 * entries and writes each enum decision as its name, while decoding drops the parts it cannot
 * read. Both directions share one Json configuration.
 */
package com.zaldera.mail.core.classify

import com.zaldera.mail.core.api.ScreenDecision
import com.zaldera.mail.core.api.SenderEntry
import com.zaldera.mail.core.api.TrayChoice
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Versioned JSON wire format for the sender book, stored under the [STATE]
 * name. Unknown keys are ignored and absent keys take their defaults.
 */
object SenderBookCodec {
    const val STATE = "senders-v1"

    /** Stable (sorted by pattern), minimal (defaults omitted) JSON. */
    fun encode(entries: List<SenderEntry>): String {
        val wire = Wire(
            entries = entries.sortedBy { it.pattern }.map {
                WireEntry(
                    p = it.pattern,
                    s = it.screen?.name,
                    a = it.screenAccount,
                    t = it.tray?.name,
                    at = it.decidedAt,
                    by = it.decidedBy,
                )
            },
        )
        return json.encodeToString(Wire.serializer(), wire)
    }

    fun decode(text: String): List<SenderEntry> {
        // Any parse failure, such as blank or non-JSON text, yields an empty list instead of an
        // exception.
        val wire = runCatching { json.decodeFromString(Wire.serializer(), text.trim()) }
            .getOrNull() ?: return emptyList()
        // Entries with a blank pattern are dropped, and the others are passed through
        // SenderBook.normalize.
        return wire.entries.mapNotNull { w ->
            val pattern = w.p.takeIf { it.isNotBlank() }
                ?.let(SenderBook::normalize) ?: return@mapNotNull null
            // A name that matches no ScreenDecision becomes null without discarding the entry; for
            // example, "X" gives screen = null.
            val screen = w.s?.let { s ->
                ScreenDecision.entries.firstOrNull { it.name == s }
            }
            val tray = w.t?.let { t ->
                TrayChoice.entries.firstOrNull { it.name == t }
            }
            // An entry without any decision is kept as well.
            SenderEntry(
                pattern = pattern,
                screen = screen,
                screenAccount = w.a,
                tray = tray,
                decidedAt = w.at,
                decidedBy = w.by,
            )
        }
    }

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        // Null fields are left out when encoding, and missing nullable fields decode as null.
        explicitNulls = false
    }

    @Serializable
    private data class Wire(
        val v: Int = 1,
        val entries: List<WireEntry> = emptyList(),
    )

    /**
     * A missing at decodes as decidedAt 0.
     */
    @Serializable
    private data class WireEntry(
        val p: String,
        val s: String? = null,
        val a: String? = null,
        val t: String? = null,
        val at: Long = 0,
        val by: String? = null,
    )
}
