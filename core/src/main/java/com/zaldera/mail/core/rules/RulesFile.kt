package com.zaldera.mail.core.rules

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A `rules.json` file. Wrapper {"v":1} so the loader reads the version; unknown keys
 * are ignored when parsing.
 */
@Serializable
internal data class RulesFile(
    val v: Int = 1,
    val rules: List<MailRule> = emptyList(),
) {
    fun encode(): String = json.encodeToString(RulesFile.serializer(), this)

    companion object {
        val json =
            Json {
                ignoreUnknownKeys = true
                // With defaults omitted, v = 1 and empty rules are not written.
                encodeDefaults = false
                prettyPrint = true
            }

        // Missing keys take their defaults, so "{}" parses as version 1 with no rules.
        fun parse(text: String): RulesFile = json.decodeFromString(RulesFile.serializer(), text)
    }
}
