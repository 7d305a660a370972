package com.zaldera.mail.core.api

/**
 * Display-oriented HTML sanitisation. Returns a [SanitizedHtml] rather than a plain string.
 */
interface HtmlRenderer {
    /**
     * Omitting options applies a fresh SanitizeOptions() with its default settings.
     */
    fun sanitize(html: String, options: SanitizeOptions = SanitizeOptions()): SanitizedHtml
    /** Converts plain text to HTML. */
    fun plainToHtml(plain: String): String
}
