package com.zaldera.mail.render

/**
 * Supplies the bytes for inline images referenced by `cid:` URLs in a message body. A
 * multipart/related HTML part embeds them as sibling MIME parts keyed by Content‑ID; the host says how
 * to fetch one. Returns null for anything it can't resolve.
 */
public fun interface InlineResources {
    public suspend fun load(contentId: String): InlinePart?

    public companion object {
        // Resolves no content-id; every load returns null, for hosts with no inline parts.
        public val None: InlineResources = InlineResources { null }
    }
}
