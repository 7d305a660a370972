package com.zaldera.mail.core.model

/**
 * The two client-side decision piles, each stored as a $-prefixed keyword.
 */
enum class Pile(val keyword: String) {
    /**
     * Order sets precedence: of() returns REPLY_LATER when both keywords are present. The
     * backslash keeps $ literal, not a template.
     */
    REPLY_LATER("\$1BReplyLater"),
    SET_ASIDE("\$1BAside"),
    ;

    companion object {
        /** Prefix of the keyword that carries a pile resurface time. */
        const val AT_PREFIX = "\$1BPileAt_"

        /** The pile a server keyword set corresponds to, case-insensitively. */
        fun of(keywords: Collection<String>): Pile? =
            entries.firstOrNull { pile ->
                keywords.any { it.equals(pile.keyword, ignoreCase = true) }
            }
    }
}
