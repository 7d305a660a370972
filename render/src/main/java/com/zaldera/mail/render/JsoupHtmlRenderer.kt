/*
 * Implements the core HtmlRenderer by forwarding both calls directly to MailSanitizer, with no
 * state of its own.
 */
package com.zaldera.mail.render

import com.zaldera.mail.core.api.HtmlRenderer
import com.zaldera.mail.core.api.SanitizeOptions
import com.zaldera.mail.core.api.SanitizedHtml

/** Jsoup-based implementation of [HtmlRenderer]. */
public class JsoupHtmlRenderer : HtmlRenderer {
    /**
     * The options pass through unchanged, and MailSanitizer's result is returned as is.
     */
    override fun sanitize(html: String, options: SanitizeOptions): SanitizedHtml =
        MailSanitizer.sanitize(html, options)

    override fun plainToHtml(plain: String): String = MailSanitizer.plainTextToHtml(plain)
}
