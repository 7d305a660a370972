package com.zaldera.mail.render

import java.net.URLDecoder

// Cleans links found in mail. Two steps, in order:
//   1. Unwrap anti-phish scanners and redirectors to the link they were carrying, up to four levels deep.
//   2. Strip tracking parameters from the result.
//
// Only parameters whose keys are known tracking keys are dropped; everything else is kept.
// If nothing changed, the original string is returned as it was given.
object LinkCleaner {

    // Tracking parameters dropped everywhere, matched by exact key.
    val ANALYTICS_PARAMS = setOf(
        "fbclid", "gclid", "gclsrc", "dclid", "gbraid", "wbraid", "msclkid", "yclid", "ysclid", "twclid",
        "ttclid", "li_fat_id", "igshid", "igsh", "epik", "rdt_cid", "scclid", "irclickid",
        "_branch_match_id", "_ga", "_gl",
        // Matomo
        "pk_campaign", "pk_kwd", "pk_keyword", "pk_source", "pk_medium", "pk_content", "pk_cid",
        "mtm_campaign", "mtm_keyword", "mtm_kwd", "mtm_source", "mtm_medium", "mtm_content", "mtm_cid",
        "mtm_group", "mtm_placement", "piwik_campaign", "piwik_kwd",
        "_openstat", "rb_clickid", "s_cid",
        // HubSpot and Eloqua campaign attribution
        "hsctatracking", "elqtrackid", "elqtrack"
    )
    // Key prefixes that count as analytics
    val ANALYTICS_PREFIXES = listOf("utm_", "hsa_")

    // Measurement bound to an individual subscriber. These are kept when the link looks sensitive
    // (see [sensitive]) and dropped otherwise.
    val SUBSCRIBER_PARAMS = setOf(
        "mc_cid", "mc_eid", "_hsenc", "_hsmi", "__hstc", "__hssc", "__hsfp", "mkt_tok",
        "vero_id", "vero_conv",
        "ck_subscriber_id", "ml_subscriber", "ml_subscriber_hash",
        "_kx", "__s", "sfmc_id", "sfmc_activityid", "sfmc_sub",
        "elqaid", "elqat", "et_rid", "et_cid",
        "oly_anon_id", "oly_enc_id", "wickedid", "ss_email_id",
        "mkt_unsubscribe",
    )

    // Params that only mean something on a particular host. Keys are domains (subdomains match too),
    // values are the params to drop there.
    private val HOST_PARAMS: List<Pair<List<String>, Set<String>>> = listOf(
        listOf("youtube.com", "youtu.be", "music.youtube.com") to setOf("si", "pp", "feature"),
        listOf("open.spotify.com") to setOf("si", "context"),
    )

    // Sign-in, confirmation, subscription-management and order URLs. When a link looks like this we keep
    // the subscriber params and still drop the analytics ones.
    private val SENSITIVE = Regex(
        "unsub|opt-?out|opt_out|optin|opt-in|confirm|verif|validat|activat|reset|password|passwd|token|" +
        "login|log-in|signin|sign-in|signup|sign-up|logon|auth|magic|invit|preference|manage|subscri|" +
        "consent|gdpr|account|register|redeem|claim|ticket|order|checkout|payment|invoice|" +
        "track(ing)?-?(number|order)",
        RegexOption.IGNORE_CASE
    )

    // -------- unwrapping --------

    private class Redirector(
        val host: (String) -> Boolean,
        val path: (String) -> Boolean,
        val params: List<String>,
    )

    private val GOOGLE = Regex("^(www\\.)?google\\.[a-z]{2,3}(\\.[a-z]{2})?\$")

    // Known redirectors: which host and path they live on, and the parameters that may carry the target,
    // tried in order.
    private val REDIRECTORS = listOf(
        Redirector({ GOOGLE.matches(it) }, { it == "/url" || it == "/link" }, listOf("q", "url")),
        Redirector({ it in setOf("l.facebook.com", "lm.facebook.com", "l.messenger.com",
                                 "l.instagram.com", "l.threads.net", "l.threads.com") },
                   { true }, listOf("u")),
        Redirector({ it.endsWith(".safelinks.protection.outlook.com") ||
                     it.endsWith(".safelinks.protection.office365.us") },
                   { true }, listOf("url")),
        Redirector({ it == "www.youtube.com" || it == "youtube.com" || it == "m.youtube.com" },
                   { it == "/redirect" }, listOf("q")),
        Redirector({ it == "www.linkedin.com" || it == "linkedin.com" },
                   { it == "/redir/redirect" || it == "/safety/go" }, listOf("url")),
        Redirector({ it == "slack-redir.net" }, { it == "/link" }, listOf("url")),
        Redirector({ it == "steamcommunity.com" }, { it.startsWith("/linkfilter") }, listOf("url", "u")),
        Redirector({ it == "vk.com" || it == "m.vk.com" }, { it == "/away.php" }, listOf("to")),
        Redirector({ it == "out.reddit.com" }, { true }, listOf("url")),
        // Affiliate link-out pages: the real destination is in `url`
        Redirector({ it == "go.skimresources.com" || it == "go.redirectingat.com" }, { true }, listOf("url")),
        Redirector({ it == "t.umblr.com" }, { it == "/redirect" }, listOf("z")),
        Redirector({ it == "www.pinterest.com" || it == "pinterest.com" },
                   { it == "/offsite/" || it == "/offsite" }, listOf("url")),
        Redirector({ it == "exit.sc" }, { true }, listOf("url")),
    )

    data class Result(val url: String, val removedParams: Int, val unwrapped: Int) {
        val changed get() = removedParams > 0 || unwrapped > 0
    }

    fun clean(url: String): String = cleanDetailed(url).url

    fun cleanDetailed(url: String): Result {
        if (!isWeb(url.trim())) return Result(url, 0, 0)
        var u = url.trim()
        var unwrapped = 0
        // return@repeat ends only the current pass, not the loop; later passes retry the same
        // string, get null again and leave it unchanged, so at most four layers are peeled.
        repeat(4) {
            val inner = unwrap(u) ?: return@repeat
            u = inner
            unwrapped++
        }
        val (stripped, removed) = stripParams(u)
        // When nothing changed the untrimmed input is returned; once anything changed, the trimmed
        // result is.
        if (removed == 0 && unwrapped == 0) return Result(url, 0, 0)
        return Result(stripped, removed, unwrapped)
    }

    private fun isWeb(u: String) = u.startsWith("http://", true) || u.startsWith("https://", true)

    // Split a `scheme://...` URL by hand into base, query, fragment, lowercased host and path.
    private class Parts(val base: String, val query: String?, val fragment: String?,
                        val host: String, val path: String)

    private fun parts(u: String): Parts? {
        val cut = u.indexOf('#')
        val head = if (cut >= 0) u.substring(0, cut) else u
        val fragment = if (cut >= 0) u.substring(cut + 1) else null
        val q = head.indexOf('?')
        val base = if (q >= 0) head.substring(0, q) else head
        val query = if (q >= 0) head.substring(q + 1) else null
        val sep = base.indexOf("://")
        if (sep <= 0) return null
        val rest = base.substring(sep + 3)
        val slash = rest.indexOf('/')
        val authority = if (slash >= 0) rest.substring(0, slash) else rest
        val path = if (slash >= 0) rest.substring(slash) else "/"
        val withoutUser = authority.substringAfterLast('@')
        // A bracketed IPv6 host keeps its brackets and drops any port after them; otherwise the
        // port is cut at ':'. A trailing dot is removed, so "Example.COM.:80" gives "example.com".
        val host = (if (withoutUser.startsWith("[")) withoutUser.substringBefore(']') + "]"
                    else withoutUser.substringBefore(':')).lowercase().trimEnd('.')
        if (host.isEmpty()) return null
        return Parts(base, query, fragment, host, path)
    }

    /**
     * A malformed escape such as "%zz" makes URLDecoder throw; callers then get null.
     */
    private fun decode(s: String): String? = try { URLDecoder.decode(s, "UTF-8") } catch (e: Exception) { null }

    // The decoded, lowercased parameter name, so `U` and `%75` both find `u`.
    private fun keyOf(token: String): String =
        (decode(token.substringBefore('=')) ?: token.substringBefore('=')).lowercase()

    // Returns the destination if this URL is a wrapper we recognize, else null. The result must itself
    // parse as a web URL with no whitespace or control characters in it.
    private fun unwrap(u: String): String? {
        val p = parts(u) ?: return null
        val inner = proofpoint(p) ?: run {
            // The first matching redirector wins, so list order decides overlaps.
            val r = REDIRECTORS.firstOrNull { it.host(p.host) && it.path(p.path) } ?: return null
            val pairs = p.query?.split('&').orEmpty()
            // first listed parameter that is present with a value that decodes
            r.params.firstNotNullOfOrNull { name ->
                pairs.firstOrNull { keyOf(it) == name && it.contains('=') }
                    ?.let { decode(it.substringAfter('=')) }
            } ?: return null
        }
        // URLDecoder turns '+' into a space, so a decoded target containing a space from either
        // source is not accepted.
        return inner.trim().let { if (isWeb(it) && it.none { c -> c.isWhitespace() || c < ' ' } && parts(it) != null) it else null }
    }

    // Proofpoint URL Defense. Two shapes:
    //   v2   https://urldefense.proofpoint.com/v2/url?u=<enc>&...
    //        where <enc> has '-' in place of '%' and '_' in place of '/'
    //   v3   https://urldefense.com/v3/__<url>__;...
    private fun proofpoint(p: Parts): String? {
        if (p.host == "urldefense.proofpoint.com" && p.path == "/v2/url") {
            val q = p.query ?: return null
            val u = q.split('&').firstOrNull { keyOf(it) == "u" } ?: return null
            return decode(u.substringAfter('=').replace('_', '/').replace('-', '%'))
        }
        if (p.host == "urldefense.com" && p.path.startsWith("/v3/__")) {
            // The wrapped URL can itself contain '?' and '#', which parts() split off, so the
            // pieces are joined back before cutting at "/v3/__" and "__;".
            val whole = p.base + (p.query?.let { "?$it" } ?: "") + (p.fragment?.let { "#$it" } ?: "")
            // Without a "__;" terminator this yields "", and the link is not unwrapped.
            val inner = whole.substringAfter("/v3/__").substringBefore("__;", "")
            // '*' marks substituted characters, which are not restored here
            return if (inner.isNotEmpty() && !inner.contains('*')) inner else null
        }
        return null
    }

    // -------- parameter stripping --------

    private fun sensitive(p: Parts, tokens: List<String>): Boolean {
        if (SENSITIVE.containsMatchIn(p.path) || MailSanitizer.isTrackerHost(p.host)) return true
        // Otherwise judge by the remaining, non-tracking parameters.
        val blob = tokens.filterNot { keyOf(it).let { k -> k in SUBSCRIBER_PARAMS || isAnalytics(k) } }
            .joinToString("&")
        // Values are searched too, so "?next=%2Faccount" keeps subscriber params because its
        // decoded form contains "account".
        return SENSITIVE.containsMatchIn(decode(blob) ?: blob)
    }

    private fun isAnalytics(k: String) =
        k in ANALYTICS_PARAMS || ANALYTICS_PREFIXES.any { k.startsWith(it) }

    /**
     * The leading dot stops "notyoutube.com" matching "youtube.com".
     */
    private fun hostIs(host: String, domain: String) =
        host == domain || host.endsWith(".$domain")

    // Matches whole parameter names only.
    private fun stripParams(u: String): Pair<String, Int> {
        val p = parts(u) ?: return u to 0
        val query = p.query ?: return u to 0
        val tokens = query.split('&')
        val keepSubscriber = sensitive(p, tokens)
        val hostDrop = HOST_PARAMS.filter { (hosts, _) -> hosts.any { hostIs(p.host, it) } }
            .flatMap { it.second }.toSet()
        val kept = tokens.filter { t ->
            if (t.isEmpty()) return@filter true
            val k = keyOf(t)
            val drop = isAnalytics(k) || k in hostDrop || (!keepSubscriber && k in SUBSCRIBER_PARAMS)
            !drop
        }
        // Duplicate keys count once per occurrence.
        val removed = tokens.size - kept.size
        if (removed == 0) return u to 0
        val newQuery = kept.filter { it.isNotEmpty() }.joinToString("&")
        val sb = StringBuilder(p.base)
        if (newQuery.isNotEmpty()) sb.append('?').append(newQuery)
        p.fragment?.let { sb.append('#').append(it) }
        return sb.toString() to removed
    }
}
