package com.zaldera.mail.render

import com.zaldera.mail.core.api.SanitizeOptions
import com.zaldera.mail.core.api.SanitizedHtml
import com.zaldera.mail.core.api.SuspiciousLink
import java.net.URI
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.safety.Cleaner
import org.jsoup.safety.Safelist

/**
 * Message rendering sanitizer.
 *
 * Allowlist-based: everything not explicitly permitted is stripped. The output is
 * a standalone document carrying a strict CSP.
 *
 * Defends against: scripts, event handlers, javascript:/file: URLs, dangerous
 * form/embed/plugin tags, SVG script vectors, CSS-based tracking & exfiltration,
 * meta-refresh redirects, remote fonts/stylesheets, and resource-set loads.
 */
object MailSanitizer {

    /** 1x1 transparent GIF placed where a remote image was stripped. */
    const val TRANSPARENT_GIF =
        "data:image/gif;base64,R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7"

    fun sanitize(html: String, opts: SanitizeOptions = SanitizeOptions()): SanitizedHtml {
        val ctx = Ctx(opts)

        val dirty = Jsoup.parse(html)
        // Normalise the cid: scheme prefix to lower case before the cleaner.
        for (el in dirty.select("img[src], [background]")) {
            for (attr in listOf("src", "background")) {
                val v = el.attr(attr).trim()
                // Later checks use a case-sensitive startsWith("cid:"). Without this step "CID:x"
                // would fall through to the unknown-scheme branch. A bare "cid:" (length 4) is
                // left as it is.
                if (v.length > 4 && v.substring(0, 4).equals("cid:", true)) {
                    el.attr(attr, "cid:" + v.substring(4))
                }
            }
        }

        // Pull out <style> blocks BEFORE cleaning (the cleaner drops them). We
        // sanitise the CSS (blocking tracking/exfil) and re-inject it as a normal
        // stylesheet, so modern email that relies on class-based / hover CSS renders.
        val css = StringBuilder()
        // Selects <style> in the head and the body alike, and removes each one after copying.
        for (st in dirty.select("style")) {
            css.append(sanitizeCss(st.data(), ctx)).append('\n')
            st.remove()
        }
        // body bgcolor is a legacy attribute allowed only as a known color token.
        val bodyBg = dirty.body().attr("bgcolor").takeIf { it.matches(COLOR_TOKEN) }

        // The Cleaner copies only the body's children into a new document. Head <style> blocks and
        // the body's own bgcolor are lost here, which is why both were taken earlier.
        val cleaned = Cleaner(safelist()).clean(dirty)
        // Keeps whitespace inside text and <pre> exactly as written.
        cleaned.outputSettings().prettyPrint(false)

        val body = cleaned.body()

        // Drop style declarations we cannot make safe.
        for (el in body.select("[style]")) {
            val cleanStyle = sanitizeDeclarations(el.attr("style"), ctx)
            if (cleanStyle.isBlank()) el.removeAttr("style") else el.attr("style", cleanStyle)
        }
        // table/td/th/tr background= takes an image URL. Rewrite cid:/remote to the
        // virtual origin and allow it (else strip); never leave an unsafe scheme.
        for (el in body.select("[background]")) {
            val u = el.attr("background").trim()
            when {
                // ctx.cid returns null for an id not in inlineContentIds, and the attribute is
                // then removed.
                u.startsWith("cid:") -> ctx.cid(u)?.let { el.attr("background", it) }
                    ?: el.removeAttr("background")
                // Checked before allowRemoteImages, so tracker backgrounds are always stripped.
                isKnownTracker(u) -> { ctx.trackers.add(u); el.removeAttr("background") }
                !opts.allowRemoteImages -> { ctx.remoteImages++; el.removeAttr("background") }
                else -> el.attr("background", VirtualOrigin.remoteUrl(u))
            }
        }

        // Images: block remote, rewrite cid:, drop tracking pixels.
        for (img in body.select("img")) handleImage(img, ctx)

        // Links: force safe rel, clean URL, flag link text that shows another site.
        val suspicious = mutableListOf<SuspiciousLink>()
        for (a in body.select("a")) {
            a.removeAttr("target")
            val href = a.attr("href").trim()
            // An empty href is removed rather than left as a link to the document itself.
            if (href.isEmpty()) {
                a.removeAttr("href"); continue
            }
            // mailto/tel links open the OS protocol handler on click; everything else
            // (scripts, file:, data:, about:) was already removed by the protocol allowlist.
            a.attr("rel", "noopener noreferrer nofollow")
            if (opts.cleanLinks) {
                val r = LinkCleaner.cleanDetailed(href)
                if (r.changed) {
                    // linksCleaned counts only hrefs that cleanDetailed reported as changed.
                    a.attr("href", r.url); ctx.linksCleaned++
                }
            }
            val text = a.text().trim()
            if (URL_TEXT.matches(text)) {
                val shown = hostOf(if (text.startsWith("www.", true)) "http://$text" else text)
                // Reads href again, so the comparison uses the URL after link cleaning.
                val real = hostOf(a.attr("href"))
                // Example: text "example.com" and href host "mail.example.com" are the same site.
                // Text "example.com" and host "example.com.evil.net" are not, because neither host
                // ends with "." plus the other.
                if (shown != null && real != null && !sameSite(shown, real)) {
                    suspicious.add(SuspiciousLink(text, a.attr("href")))
                    a.attr("data-1b-suspicious", "1")
                }
            }
        }

        // Re-inject the sanitised stylesheet and the legacy body background.
        val out = wrap(body.html(), css.toString(), bodyBg)
        // The tracker count is the number of distinct URLs. Tracker URLs with no parsable host
        // still count but add no entry to the host set.
        return SanitizedHtml(
            out,
            ctx.trackers.size,
            ctx.trackers.mapNotNull { hostOf(it) }.toSortedSet(),
            ctx.remoteImages,
            suspicious,
            ctx.linksCleaned,
        )
    }

    /** Per-message sanitisation state (cid table, trackers and block counters). */
    private class Ctx(val opts: SanitizeOptions) {
        /**
         * A set, so the same tracker URL seen several times is counted once in the result.
         */
        val trackers = LinkedHashSet<String>()
        var remoteImages = 0
        var remoteCss = 0
        var linksCleaned = 0
        /**
         * Keys are lower-cased ids. If two ids differ only in case, the last one wins. The
         * original id string is passed to cidUrl.
         */
        private val ids = opts.inlineContentIds.associateBy { it.lowercase() }
        /**
         * Expects a 4-character "cid:" prefix. For example, "cid:<Logo@x>" looks up "logo@x".
         */
        fun cid(u: String): String? =
            ids[u.substring(4).trim().removePrefix("<").removeSuffix(">").lowercase()]
                ?.let(VirtualOrigin::cidUrl)
    }

    private fun sameSite(shown: String, real: String): Boolean {
        val a = shown.removePrefix("www."); val b = real.removePrefix("www.")
        return b.equals(a, true) || b.endsWith(".$a", true) || a.endsWith(".$b", true)
    }

    // ── allowlist ───────────────────────────────────────────────────────────

    /** new URI(...) may throw on a malformed href; treat that as no host. */
    private fun hostOf(u: String): String? =
        try { URI(u.trim().replace(" ", "%20")).host?.lowercase() } catch (e: Exception) { null }

    /** Built-in tracking hosts blocked wholesale. Entries WITHOUT "/" match by exact
     *  host OR subdomain; entries WITH "/" match as a literal URL substring (for
     *  platforms whose host is shared, e.g. substack.com/o/, mcusercontent.com/track). */
    private val TRACKER_HOST_SUFFIXES = listOf(
        // Mailchimp / SendGrid / Mandrill
        "list-manage.com", "mailchimp.com", "mcusercontent.com/track",
        "ct.sendgrid.net", "sendgrid.net", "mandrillapp.com",
        // HubSpot and mail-tracking tools
        "hubspotemail.net", "hubspotlinks.com", "hs-analytics.net",
        "mailtrack.io", "mixmax.com", "yesware.com", "bananatag.com", "mailfoogae.appspot.com",
        "superhuman.com",
        // Klaviyo
        "klaviyomail.com", "trk.klclick.com",
        // Brevo (Sendinblue) / Mailgun / Customer.io
        "sendibt2.com", "sendibm1.com", "sendinblue.com", "brevo.com", "mailgun.org",
        "mailgun.net", "customeriomail.com",
        // ExactTarget / Litmus / Returnpath / Pardot
        "exacttarget.com", "emltrk.com", "litmus.com", "returnpath.net", "pardot.com",
        // Marketo
        "mktoresp.com", "marketo.com",
        // NotifyOpen / Streak / Intercom
        "getnotify.com", "streak.com", "intercom-mail.com",
        // Amazon SES tracking
        "amazonses.com", "awstrack.me",
        // Mailjet
        "mailjet.com", "mjt.lu",
        // ConvertKit / Substack / Beehiiv
        "convertkit-mail.com", "ck.page", "substack.com/o/", "beehiiv.com",
        // Meta / Google / DoubleClick (typical trackers as images)
        "facebook.com/tr", "google-analytics.com", "doubleclick.net", "salesforce.com/track",
        // Mailersend
        "mlsend.com",
        // ActiveCampaign
        "acems1.com", "activehosted.com",
        // Omnisend / Drip
        "omnisend.com", "drip.com/o/",
        // GetResponse / MailerLite
        "getresponse.com/open", "e.mailerlite.com",
        "rs6.net", // Constant Contact
    )

    /** Generic open-tracking PATH patterns (checked against the URL path and query).
     *  Catches unknown ESPs and self-hosted trackers without a hard-coded host. */
    private val TRACKER_PATH = Regex(
        "(/track/open|/wf/open|/e2t/to/|/trace/mail/|/o/[A-Za-z0-9_-]+\$|" +
                "/open\\.php|/open\\.gif|/pixel|/beacon|/track/pixel|/e/o/|/imp\\?|/openrate)",
        RegexOption.IGNORE_CASE,
    )

    private fun safelist(): Safelist = Safelist()
        .addTags(
            "a", "abbr", "acronym", "address", "b", "bdi", "bdo", "big", "blockquote",
            "br", "caption", "center", "cite", "code", "col", "colgroup", "dd", "del",
            "details", "dfn", "div", "dl", "dt", "em", "figcaption", "figure", "font",
            "footer", "h1", "h2", "h3", "h4", "h5", "h6", "header", "hr", "i", "img",
            "ins", "kbd", "li", "main", "mark", "ol", "p", "pre", "q", "s", "samp",
            "section", "article", "aside", "small", "span", "strike", "strong",
            "sub", "summary", "sup", "table", "tbody", "td", "tfoot", "th", "thead",
            "tr", "tt", "u", "ul", "var", "wbr",
        )
        .addAttributes(
            ":all", "style", "class", "id", "dir", "lang", "title", "align",
            "valign", "width", "height", "bgcolor", "role",
        )
        .addAttributes("a", "href", "name")
        .addAttributes("img", "src", "alt", "border", "hspace", "vspace")
        .addAttributes("table", "border", "cellpadding", "cellspacing", "background", "summary", "frame", "rules")
        .addAttributes("td", "colspan", "rowspan", "nowrap", "background", "abbr", "axis", "headers", "scope")
        .addAttributes("th", "colspan", "rowspan", "nowrap", "background", "abbr", "axis", "headers", "scope")
        .addAttributes("tr", "background")
        .addAttributes("col", "span")
        .addAttributes("colgroup", "span")
        .addAttributes("ol", "start", "type", "reversed")
        .addAttributes("ul", "type")
        .addAttributes("li", "value", "type")
        .addAttributes("font", "color", "face", "size")
        .addAttributes("hr", "noshade", "size")
        .addAttributes("details", "open")
        .addAttributes("bdo", "dir")
        // Protocols: data: only safe for raster images (svg excluded -> scripts),
        // enforced per-image below. cid: is rewritten to the virtual origin in handleImage.
        .addProtocols("a", "href", "http", "https", "mailto", "tel")
        .addProtocols("img", "src", "http", "https", "cid", "data")
        .addProtocols("table", "background", "http", "https", "cid")
        .addProtocols("td", "background", "http", "https", "cid")
        .addProtocols("th", "background", "http", "https", "cid")
        .addProtocols("tr", "background", "http", "https", "cid")
        .preserveRelativeLinks(false)

    // ── images ──────────────────────────────────────────────────────────────

    private val URL_TEXT = Regex("^(https?://|www\\.)\\S+$", RegexOption.IGNORE_CASE)

    private val SAFE_DATA_IMAGE = Regex("^data:image/(png|gif|jpe?g|webp|bmp);base64,", RegexOption.IGNORE_CASE)

    /**
     * Parses "2.9px" to 2 (truncated), " 1 PX " to 1, and "50%" or "auto" to null. Null means the
     * size is unknown.
     */
    private fun px(v: String?): Int? =
        v?.trim()?.lowercase()?.removeSuffix("px")?.trim()?.toDoubleOrNull()?.toInt()

    /**
     * Hidden-pixel tracker check. We flag a remote image that is: a known tracker,
     * OR sized <=3px either via attributes OR a CSS `width/height:...px` in the style,
     * OR declared zero-opacity / display:none / visibility:hidden — none of which
     * carry real visible content.
     */
    private fun handleImage(img: Element, ctx: Ctx) {
        val src = img.attr("src").trim()
        img.removeAttr("srcset") // networky responsive variants always go
        if (src.isEmpty()) {
            img.remove(); return
        }
        when {
            // An unknown cid keeps its layout slot as a transparent GIF.
            src.startsWith("cid:") -> img.attr("src", ctx.cid(src) ?: TRANSPARENT_GIF)
            src.startsWith("data:") -> {
                // Inline images: keep only raster images (no svg = no scripts).
                if (!SAFE_DATA_IMAGE.containsMatchIn(src)) img.attr("src", TRANSPARENT_GIF)
            }
            src.startsWith("http:", true) || src.startsWith("https:", true) -> {
                val style = img.attr("style").lowercase().replace(" ", "")
                // The width attribute wins over CSS. The CSS pattern must start the string or
                // follow ';', so "max-width:1px" does not count as a width. Spaces were stripped
                // above, so "width : 1px" still matches.
                val w = px(img.attr("width")) ?: Regex("(?:^|;)width:([0-9.]+)px").find(style)?.groupValues?.get(1)?.let(::px)
                val h = px(img.attr("height")) ?: Regex("(?:^|;)height:([0-9.]+)px").find(style)?.groupValues?.get(1)?.let(::px)
                // A remote image counts as tiny when both sizes are known and at most 3px, or when
                // only one size is known and it is at most 3px. A 1x1 or a width-only 2px image is
                // tiny, but a 600x1 spacer line is kept because its width is large.
                val tiny = (w != null && w <= 3) && (h == null || h <= 3) || (h != null && h <= 3) && (w == null)
                val hidden = style.contains("display:none") || style.contains("visibility:hidden") ||
                        style.contains(Regex("opacity:0(\\.0+)?(;|$)"))
                when {
                    // The tracker and hidden checks run before allowRemoteImages, so pixels are
                    // removed even when remote images are allowed.
                    tiny || hidden || isKnownTracker(src) -> {
                        ctx.trackers.add(src)
                        img.remove() // hidden pixel: remove entirely (no blank gap)
                    }
                    ctx.opts.allowRemoteImages ->
                        img.attr("src", VirtualOrigin.remoteUrl(src))
                    else -> {
                        ctx.remoteImages++
                        // Keep the layout slot via transparent gif + a marker the UI
                        // styles as a "remote content blocked" placeholder.
                        img.attr("src", TRANSPARENT_GIF)
                        img.attr("data-1b-blocked", "1")
                        // Only when both sizes are known. The box is appended after any existing
                        // style, so it wins. "color:red;" becomes
                        // "color:red;width:20px;height:10px", and an empty style becomes
                        // "width:20px;height:10px".
                        if (w != null && h != null) {
                            // preserve the intended box so the placeholder matches
                            val s = img.attr("style").trimEnd(';') + ";width:${w}px;height:${h}px"
                            img.attr("style", s.trimStart(';'))
                        }
                    }
                }
            }
            else -> img.attr("src", TRANSPARENT_GIF) // unknown/unsafe scheme
        }
    }

    /** True when [host] is one of the built-in tracking hosts or a subdomain of one. */
    fun isTrackerHost(host: String): Boolean {
        val h = host.lowercase()
        // Entries containing '/' are skipped here. A bare "substack.com" host is therefore not a
        // tracker host; only the "substack.com/o/" URL pattern exists.
        return TRACKER_HOST_SUFFIXES.any { s -> !s.contains('/') && (h == s || h.endsWith(".$s")) }
    }

    /** True when [url] is a known/likely tracking resource. */
    fun isKnownTracker(url: String): Boolean {
        val lower = url.lowercase()
        // The host is "" when the URL will not parse. Entries with '/' are still tested against
        // the whole lower-cased URL.
        val host = hostOf(url) ?: ""
        val path = try { URI(url.trim().replace(" ", "%20")).rawPath.orEmpty() }
        catch (e: Exception) { "" }
        val query = try { URI(url.trim().replace(" ", "%20")).rawQuery?.let { "?$it" } ?: "" }
        catch (e: Exception) { "" }
        return TRACKER_HOST_SUFFIXES.any { s ->
            if (s.contains('/')) lower.contains(s) else host == s || host.endsWith(".$s")
        } || TRACKER_PATH.containsMatchIn(path + query)
    }

    // ── css ─────────────────────────────────────────────────────────────────

    private val URL_RE = Regex("url\\(\\s*(['\"]?)(.*?)\\1\\s*\\)", RegexOption.IGNORE_CASE)
    /**
     * Only hex digits (with an optional '#') or 3 to 20 letters, such as "#fff" or "white". No
     * quote, ';' or space can reach the style attribute written in wrap.
     */
    private val COLOR_TOKEN = Regex("^#?[0-9a-fA-F]{3,8}$|^[a-zA-Z]{3,20}$")

    private val FORBIDDEN_PROPS = setOf("behavior", "-moz-binding", "-ms-behavior")
    /**
     * One optional leading dash only. "-webkit-box" passes, while custom properties such as
     * "--main" are dropped.
     */
    private val PROP_NAME = Regex("^-?[a-z][a-z0-9-]*$")

    /**
     * Sanitises a declaration list: drops forbidden or malformed properties and
     * declarations whose value cannot be made safe.
     */
    private fun sanitizeDeclarations(decls: String, ctx: Ctx): String {
        val out = StringBuilder()
        for (d in splitTopLevel(decls, ';')) {
            val colon = d.indexOf(':')
            // Skips pieces with no colon or with an empty property name.
            if (colon <= 0) continue
            val prop = d.substring(0, colon).trim().lowercase()
            if (prop in FORBIDDEN_PROPS || !PROP_NAME.matches(prop)) continue
            val value = sanitizeValue(prop, d.substring(colon + 1).trim(), ctx) ?: continue
            if (out.isNotEmpty()) out.append(';')
            out.append(prop).append(':').append(value)
        }
        return out.toString()
    }

    private fun splitTopLevel(s: String, sep: Char): List<String> {
        // Quotes and parentheses are tracked, so the ';' in url("a;b") or 'x;y' does not split a
        // declaration. Depth is clamped at 0, so a stray ')' cannot make the nesting negative.
        val out = mutableListOf<String>(); var depth = 0; var q: Char? = null; val cur = StringBuilder()
        for (c in s) {
            when {
                q != null -> { cur.append(c); if (c == q) q = null }
                c == '"' || c == '\'' -> { q = c; cur.append(c) }
                c == '(' -> { depth++; cur.append(c) }
                c == ')' -> { depth = maxOf(0, depth - 1); cur.append(c) }
                c == sep && depth == 0 -> { out.add(cur.toString()); cur.clear() }
                else -> cur.append(c)
            }
        }
        // A trailing ';' leaves a blank piece, which is dropped: "color:red;" gives ["color:red"].
        if (cur.isNotBlank()) out.add(cur.toString())
        return out
    }

    /**
     * Returns the rewritten value, or null to drop the whole declaration.
     * Drops expression(), javascript:, vbscript:, image-set() and backslash escapes
     * that could hide a url(); rewrites url() to raster data images, cid: targets or
     * allowed remote backgrounds, and everything else to 'none'.
     */
    private fun sanitizeValue(prop: String, value: String, ctx: Ctx): String? {
        val lv = value.lowercase()
        // Escape-sequence / expression / script smuggling. A literal "\" alone (e.g.
        // an escaped font name) is kept; it is only dropped together with "url".
        if (lv.contains("expression(") || lv.contains("javascript:") || lv.contains("vbscript:") ||
            (lv.contains("\\") && lv.contains("url"))
        ) return null
        // image-set() can load images without a url() token, so URL_RE would miss it.
        if (lv.contains("image-set(") || lv.contains("-webkit-image-set(")) return null

        // The backreference requires a matching closing quote. Unquoted url(x) has an empty group
        // 1.
        var v = URL_RE.replace(value) { m ->
            val u = m.groupValues[2].trim()
            when {
                // Kept verbatim whenever the data: image type contains no "svg" anywhere.
                u.startsWith("data:image/", true) && !u.contains("svg", true) -> m.value
                // Embedded font sources of an @font-face rule are kept as written.
                prop == "src" && (u.startsWith("data:font", true) || u.startsWith("data:application", true)) -> m.value
                // The "cid:" prefix is rebuilt in lower case, because Ctx.cid strips exactly four
                // characters.
                u.startsWith("cid:", true) -> ctx.cid("cid:" + u.substring(4))?.let { "url('$it')" } ?: "none"
                (u.startsWith("http:", true) || u.startsWith("https:", true)) && isKnownTracker(u) -> {
                    ctx.trackers.add(u); "none"
                }
                // An explicitly-allowed REMOTE image referenced from a background property
                // is routed through the virtual-origin resolver; every other remote
                // url() in CSS stays blocked.
                (u.startsWith("http:", true) || u.startsWith("https:", true)) &&
                    ctx.opts.allowRemoteImages && prop.startsWith("background") -> {
                    "url('${VirtualOrigin.remoteUrl(u)}')"
                }
                else -> { ctx.remoteCss++; if (prop.startsWith("background") &&
                    (u.startsWith("http:", true) || u.startsWith("https:", true))) ctx.remoteImages++
                    "none" }
            }
        }
        // The whole value is replaced. "fixed !important" becomes "static".
        if (prop == "position" && v.contains(Regex("fixed|sticky", RegexOption.IGNORE_CASE))) v = "static"
        // A literal '<' is written as a CSS escape so the value can never close the
        // surrounding <style> element once it is emitted into the document.
        if (v.contains('<')) v = v.replace("<", "\\3c ")
        return v
    }

    /**
     * Sanitise a <style> block: keep selectors & safe declarations (so class/hover
     * CSS renders), drop dangerous rules and all script-ish content, and handle
     * @media/@supports by sanitising their inner rules. Comments, `<!--`/`-->` and
     * `@import` statements are dropped.
     */
    private fun sanitizeCss(css0: String, ctx: Ctx): String {
        val css = css0.replace(Regex("/\\*.*?\\*/", RegexOption.DOT_MATCHES_ALL), "")
            .replace("<!--", "").replace("-->", "")
        val out = StringBuilder()
        var i = 0
        while (i < css.length) {
            var j = i; var depth: Int; var q: Char? = null
            while (j < css.length) {
                val c = css[j]
                when {
                    q != null -> { if (c == q) q = null }
                    c == '"' || c == '\'' -> q = c
                    c == '{' -> { break } // end of prelude
                    c == ';' -> break
                }
                j++
            }
            // Trailing text with no '{' or ';' is dropped.
            if (j >= css.length) break
            val prelude = css.substring(i, j).trim()
            // Statements such as @import and @charset are dropped. Only @import is counted as
            // remote CSS.
            if (css[j] == ';') { // statement without a block (e.g. @import ...)
                if (prelude.startsWith("@import", true)) ctx.remoteCss++
                i = j + 1; continue
            }
            // find matching '}'
            var k = j; depth = 0; q = null
            while (k < css.length) {
                val c = css[k]
                when {
                    q != null -> { if (c == q) q = null }
                    c == '"' || c == '\'' -> q = c
                    c == '{' -> depth++
                    c == '}' -> { depth--; if (depth == 0) break }
                }
                k++
            }
            // If the block never closes, it runs to the end of the input, and i = k + 1 then ends
            // the loop.
            val inner = css.substring(j + 1, minOf(k, css.length))
            val pl = prelude.lowercase()
            when {
                pl.startsWith("@media") || pl.startsWith("@supports") -> {
                    // The @media/@supports condition is copied verbatim. Only its inner rules are
                    // sanitised, recursively.
                    if (!prelude.contains('<')) {
                        out.append(prelude).append('{').append(sanitizeCss(inner, ctx)).append("}\n")
                    }
                }
                pl.startsWith("@font-face") -> {
                    // all() is true on an empty sequence, so an @font-face with no url() is kept.
                    val allData = URL_RE.findAll(inner).all {
                        val g = it.groupValues[2]; g.startsWith("data:font", true) || g.startsWith("data:application", true)
                    }
                    if (allData) out.append("@font-face{").append(sanitizeDeclarations(inner, ctx)).append("}\n")
                    else ctx.remoteCss++
                }
                // This must come after @media, @supports and @font-face, since it catches every
                // remaining at-rule.
                pl.startsWith("@") -> { /* other at-rules (@keyframes, @page, @charset ...) are dropped */ }
                else -> {
                    // skip anything that still smuggles markup/script tokens
                    if (prelude.isNotEmpty() && !prelude.contains('<')) {
                        val decls = sanitizeDeclarations(inner, ctx)
                        // A rule is omitted when all of its declarations were dropped.
                        if (decls.isNotEmpty()) out.append(prelude).append('{').append(decls).append("}\n")
                    }
                }
            }
            i = k + 1
        }
        return out.toString()
    }

    // ── document wrapper ────────────────────────────────────────────────────

    /**
     * Defense-in-depth Content-Security-Policy, emitted as a meta tag so even a
     * markup-injection cannot: run script, load remote sub-resources, frame anything,
     * POST a form, or change base URL. data: is permitted for images/fonts.
     * 'unsafe-inline' styles are allowed because message HTML relies on inline style.
     */
    const val CSP = "default-src 'none'; img-src 'self' data:; style-src 'unsafe-inline'; " +
            "font-src 'self' data:; script-src 'none'; object-src 'none'; frame-src 'none'; " +
            "child-src 'none'; worker-src 'none'; form-action 'none'; base-uri 'none'; " +
            "media-src 'none'; connect-src 'none'; manifest-src 'none'"

    /** Base stylesheet emitted before the message's own sanitised CSS. */
    const val BASE_CSS = """
html,body{margin:0;padding:0}
body{padding:0;overflow-wrap:break-word;word-wrap:break-word;font-family:"Segoe UI Variable Text","Segoe UI",Inter,"Noto Sans",Cantarell,Arial,sans-serif;font-size:14px;line-height:1.5;color:#242424;background:#fff}
img{max-width:100%;height:auto}
img[data-1b-blocked]{outline:1px dashed #b0b7c3;background:#f3f5f8}
pre,code{white-space:pre-wrap}
blockquote{margin:0 0 0 4px;padding-left:12px;border-left:3px solid #c7ccd4;color:#505660}
a{color:#0f5bb5}
a[data-1b-suspicious]{outline:2px solid #c50f1f;outline-offset:1px}
"""

    /**
     * Inline style of the `.onebmail-root` wrapper: a relative, horizontally
     * scrollable, paint-contained box no wider than the pane.
     */
    private const val ROOT_STYLE =
        "position:relative!important;overflow-x:auto!important;overflow-y:hidden!important;" +
        "max-width:100%!important;transform:none!important;contain:paint!important"

    /**
     * Wraps already-sanitized body HTML in a full document with the CSP and base CSS.
     * `css` is the sanitised stylesheet taken from the message's <style> blocks;
     * `bodyBg` restores a validated body background color on the root wrapper.
     */
    fun wrap(bodyHtml: String, css: String, bodyBg: String? = null): String {
        val sb = StringBuilder()
        sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
        // Defense-in-depth against markup injection / exfiltration. Even if a payload
        // slipped past the cleaner, the CSP blocks script, frames, remote loads,
        // forms and base redirection. 'self' = our own virtualized resources only.
        sb.append("<meta http-equiv=\"Content-Security-Policy\" content=\"").append(CSP).append("\">")
        // Browsers send no Referer header for loads and link clicks from this document.
        sb.append("<meta name=\"referrer\" content=\"no-referrer\">")
        sb.append("<meta name=\"color-scheme\" content=\"light\">")
        sb.append("<style>").append(BASE_CSS).append("</style>")
        // Message CSS comes after BASE_CSS, so its rules override the base rules at equal
        // specificity.
        if (css.isNotBlank()) sb.append("<style>").append(css).append("</style>")
        sb.append("</head><body>")
        // The inline !important declarations outrank normal and !important rules from the message
        // stylesheet for these properties.
        sb.append("<div class=\"onebmail-root\" style=\"").append(ROOT_STYLE)
        if (bodyBg != null) sb.append(";background-color:").append(bodyBg)
        sb.append("\">").append(bodyHtml).append("</div></body></html>")
        return sb.toString()
    }

    // ── plain text -> html ──────────────────────────────────────────────────

    private fun esc(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private val LINK_RE =
        Regex("\\b((?:https?://|www\\.)[^\\s<>\"]+[^\\s<>\".,;:!?)\\]]|[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,})")

    /** Render plain text: preserve line breaks, quote leading '>' runs, linkify. */
    fun plainTextToHtml(text: String): String {
        // pre-wrap makes the '\n' appended after each line render as a line break.
        val sb = StringBuilder("<div class=\"onebmail-plain\" style=\"white-space:pre-wrap\">")
        var quoteDepth = 0
        // CRLF is normalised. A lone '\r' stays in the line.
        for (line0 in text.replace("\r\n", "\n").split('\n')) {
            var line = line0
            var depth = 0
            // Each '>' takes one optional following space with it, so ">> hi" and "> > hi" both
            // give depth 2 and "hi".
            while (line.startsWith(">")) { depth++; line = line.removePrefix(">").removePrefix(" ") }
            // Opens or closes blockquotes until the nesting matches this line's depth.
            while (quoteDepth < depth) { sb.append("<blockquote>"); quoteDepth++ }
            while (quoteDepth > depth) { sb.append("</blockquote>"); quoteDepth-- }
            // linkify + escape
            var last = 0
            for (m in LINK_RE.findAll(line)) {
                sb.append(esc(line.substring(last, m.range.first)))
                val t = m.value
                val href = when {
                    // A bare address without "://" becomes a mailto: link.
                    t.contains('@') && !t.contains("://") -> "mailto:$t"
                    t.startsWith("www.") -> "https://$t"
                    else -> t
                }
                // The href and the text are both escaped. Quotes are escaped too, because the href
                // sits inside a double-quoted attribute.
                sb.append("<a href=\"").append(esc(href)).append("\">").append(esc(t)).append("</a>")
                // range.last is inclusive.
                last = m.range.last + 1
            }
            sb.append(esc(line.substring(last))).append('\n')
        }
        // Closes any quotes still open at the end of the text.
        while (quoteDepth-- > 0) sb.append("</blockquote>")
        sb.append("</div>")
        return sb.toString()
    }
}
