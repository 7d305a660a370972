/*
 * Holds a fixed catalog of mail provider entries (IMAP and SMTP endpoints, sign-in methods, help
 * links) and answers which entry fits an address domain, an MX host, a server host or an id. The
 * `all` list is built once at object initialization, and a domain index is derived from it right
 * after. Every host or domain lookup first lowercases its input and strips one or more trailing
 * dots, so "Gmail.COM." and "gmail.com" resolve alike. MX lookup prefers the longest matching
 * suffix and can create an IONOS entry that is not in `all`. The remaining helpers classify a
 * result as Microsoft, Proton or loopback.
 */
package com.zaldera.mail.core.discovery

import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ConnectionSecurity
import com.zaldera.mail.core.model.ProviderKind
import java.util.Locale

/**
 * Single source of truth for known providers. Two lookup axes:
 *  1. forDomain(domain)  — the domain part of the user's email
 *  2. forMx(mxHost)      — derived from DNS
 */
object Providers {

    /**
     * Declared above `all` because object property initializers run top to bottom; `imap()` and
     * `smtp()` read these as default arguments while `all` is being built.
     */
    private val SSL = ConnectionSecurity.SSL_TLS
    private val STARTTLS = ConnectionSecurity.STARTTLS

    /**
     * One endpoint: the host name, the port and the security mode used on that port.
     */
    data class Host(
        val host: String,
        val port: Int,
        val security: ConnectionSecurity,
    )

    /**
     * `domains` feeds the index used by forDomain and `mxSuffixes` feeds forMx. An entry with no
     * domains, such as microsoft365, can only be reached through an MX, server host or id lookup.
     */
    data class Provider(
        val id: String,
        val kind: ProviderKind,
        val displayName: String,
        val imap: Host,
        val smtp: Host,
        val auth: List<AuthMethod>,
        /** Email domains that map unambiguously to this provider. */
        val domains: Set<String> = emptySet(),
        /** MX parent-domain suffixes for catch-all MX hosting. */
        val mxSuffixes: Set<String> = emptySet(),
        val appPasswordHelpUrl: String? = null,
        val enableImapHelpUrl: String? = null,
        val localPartUsername: Boolean = false,
    )

    /**
     * Defaults to port 993 with SSL_TLS. Entries whose server differs pass the port and mode
     * explicitly, as the Proton entry does with 1143 and STARTTLS.
     */
    private fun imap(h: String, p: Int = 993, s: ConnectionSecurity = SSL) = Host(h, p, s)
    /**
     * Defaults to port 465 with SSL_TLS. Most STARTTLS servers override both, for example
     * smtp("smtp.office365.com", 587, STARTTLS).
     */
    private fun smtp(h: String, p: Int = 465, s: ConnectionSecurity = SSL) = Host(h, p, s)

    // --- Help-page URLs ---
    private const val GOOGLE_APP_PW = "https://myaccount.google.com/apppasswords"
    private const val YAHOO_APP_PW = "https://login.yahoo.com/myaccount/security/app-password"
    private const val AOL_APP_PW = "https://login.aol.com/myaccount/security/app-password"
    private const val APPLE_APP_PW = "https://account.apple.com/account/manage/section/security"
    private const val FASTMAIL_APP_PW = "https://app.fastmail.com/settings/security/apps"
    private const val ZOHO_APP_PW = "https://accounts.zoho.com/home#security/app_password"
    /**
     * Public, unlike the other help links, so code outside the object can use the Proton links
     * directly; no entry in `all` stores them.
     */
    const val PROTON_BRIDGE_URL = "https://proton.me/mail/bridge"
    const val PROTON_APPS_URL = "https://proton.me/mail/download"

    /**
     * Order matters: byId, forServerHost and the MX tie-break all take the earliest match.
     * Outlook.com and Microsoft 365 share the IMAP host outlook.office365.com, so a lookup by that
     * host finds the Outlook.com entry.
     */
    val all: List<Provider> = listOf(
        Provider(
            id = "gmail", kind = ProviderKind.GMAIL, displayName = "Gmail",
            imap = imap("imap.gmail.com"), smtp = smtp("smtp.gmail.com"),
            auth = listOf(AuthMethod.APP_PASSWORD),
            domains = setOf("gmail.com", "googlemail.com"),
            mxSuffixes = setOf("google.com", "googlemail.com"),
            appPasswordHelpUrl = GOOGLE_APP_PW,
            // The “enable IMAP” switch is a Gmail *setting* (not an OAuth scope); link to it.
            enableImapHelpUrl = "https://mail.google.com/mail/u/0/#settings/fwdandpop",
        ),
        Provider(
            id = "outlook", kind = ProviderKind.OUTLOOK_COM, displayName = "Outlook.com",
            imap = imap("outlook.office365.com"), smtp = smtp("smtp-mail.outlook.com", 587, STARTTLS),
            auth = listOf(AuthMethod.OAUTH2),
            // Outlook/Hotmail/Live consumer domains worldwide (plus MSN/Passport).
            domains = setOf(
                "outlook.com", "hotmail.com", "live.com", "msn.com", "passport.com",
                "outlook.es", "hotmail.es", "live.es", "outlook.com.mx", "hotmail.com.mx",
                "live.com.mx", "outlook.fr", "hotmail.fr", "live.fr",
                "outlook.de", "hotmail.de", "live.de", "outlook.it", "hotmail.it", "live.it",
                "hotmail.co.uk", "live.co.uk", "outlook.co.uk", "outlook.pt",
                "hotmail.com.br", "outlook.com.br", "live.com.pt",
                "outlook.dk", "hotmail.dk", "live.dk", "outlook.se", "hotmail.se", "live.se",
                "hotmail.no", "live.no",
                "outlook.jp", "hotmail.co.jp", "live.jp", "outlook.kr",
                "outlook.com.tr", "hotmail.com.tr", "outlook.com.vn",
                "outlook.in", "live.in", "outlook.pl", "outlook.ro", "outlook.ru", "live.ru",
            ),
            mxSuffixes = setOf("olc.protection.outlook.com"),
        ),
        Provider(
            id = "microsoft365", kind = ProviderKind.MICROSOFT_365, displayName = "Microsoft 365",
            imap = imap("outlook.office365.com"), smtp = smtp("smtp.office365.com", 587, STARTTLS),
            auth = listOf(AuthMethod.OAUTH2),
            // Catch-all domains can't be enumerated; match the Microsoft-hosted-MX suffix instead.
            domains = emptySet(),
            mxSuffixes = setOf("mail.protection.outlook.com", "mx.microsoft"),
        ),
        Provider(
            id = "yahoo", kind = ProviderKind.YAHOO, displayName = "Yahoo Mail",
            imap = imap("imap.mail.yahoo.com"), smtp = smtp("smtp.mail.yahoo.com"),
            auth = listOf(AuthMethod.APP_PASSWORD),
            // Yahoo family incl. major European/world TLDs.
            domains = setOf(
                "yahoo.com", "yahoo.es", "yahoo.co.uk", "yahoo.fr", "yahoo.de",
                "yahoo.it", "yahoo.com.mx", "yahoo.com.br", "yahoo.com.ar",
                "yahoo.ca", "yahoo.in", "yahoo.co.jp", "ymail.com", "rocketmail.com",
            ),
            mxSuffixes = setOf("yahoodns.net"),
            appPasswordHelpUrl = YAHOO_APP_PW,
        ),
        Provider(
            id = "aol", kind = ProviderKind.YAHOO, displayName = "AOL Mail",
            imap = imap("imap.aol.com"), smtp = smtp("smtp.aol.com"),
            auth = listOf(AuthMethod.APP_PASSWORD),
            domains = setOf("aol.com", "aim.com", "aol.co.uk", "aol.de", "aol.fr"),
            appPasswordHelpUrl = AOL_APP_PW,
        ),
        Provider(
            id = "icloud", kind = ProviderKind.ICLOUD, displayName = "iCloud Mail",
            imap = imap("imap.mail.me.com"), smtp = smtp("smtp.mail.me.com", 587, STARTTLS),
            auth = listOf(AuthMethod.APP_PASSWORD),
            domains = setOf("icloud.com", "me.com", "mac.com"),
            mxSuffixes = setOf("mail.icloud.com"),
            appPasswordHelpUrl = APPLE_APP_PW,
        ),
        Provider(
            id = "gmx-de", kind = ProviderKind.GENERIC_IMAP, displayName = "GMX",
            imap = imap("imap.gmx.net"), smtp = smtp("mail.gmx.net", 587, STARTTLS),
            auth = listOf(AuthMethod.PASSWORD),
            domains = setOf("gmx.net", "gmx.de", "gmx.at", "gmx.ch", "gmx.eu", "gmx.li"),
            mxSuffixes = setOf("gmx.net"),
            enableImapHelpUrl = "https://hilfe.gmx.net/pop-imap/einschalten.html",
        ),
        Provider(
            id = "gmx-com", kind = ProviderKind.GENERIC_IMAP, displayName = "GMX",
            imap = imap("imap.gmx.com"), smtp = smtp("mail.gmx.com", 587, STARTTLS),
            auth = listOf(AuthMethod.PASSWORD),
            domains = setOf("gmx.com", "gmx.us", "gmx.es", "gmx.fr", "gmx.co.uk", "gmx.it", "gmx.pt", "gmx.com.mx"),
            mxSuffixes = setOf("gmx.com"),
            enableImapHelpUrl = "https://support.gmx.com/pop-imap/toggle.html",
        ),
        Provider(
            id = "webde", kind = ProviderKind.GENERIC_IMAP, displayName = "WEB.DE",
            imap = imap("imap.web.de"), smtp = smtp("smtp.web.de", 587, STARTTLS),
            auth = listOf(AuthMethod.PASSWORD),
            domains = setOf("web.de"),
            mxSuffixes = setOf("web.de"),
            enableImapHelpUrl = "https://hilfe.web.de/pop-imap/einschalten.html",
        ),
        // IONOS: one entry per country TLD.
        ionos("es", mx = setOf("ionos.es", "1and1.es")),
        ionos("de", mx = setOf("ionos.de", "kundenserver.de", "1and1.de", "1und1.de", "schlund.de"),
            domains = setOf("online.de", "onlinehome.de")),
        ionos("co.uk", mx = setOf("ionos.co.uk", "1and1.co.uk")),
        ionos("fr", mx = setOf("ionos.fr", "1and1.fr")),
        ionos("it", mx = setOf("ionos.it", "1and1.it")),
        ionos("com", mx = setOf("ionos.com", "1and1.com", "perfora.net")),
        Provider(
            id = "strato", kind = ProviderKind.GENERIC_IMAP, displayName = "STRATO",
            imap = imap("imap.strato.de"), smtp = smtp("smtp.strato.de"),
            auth = listOf(AuthMethod.PASSWORD),
            domains = setOf("strato.de"),
            mxSuffixes = setOf("rzone.de"),
        ),
        Provider(
            id = "fastmail", kind = ProviderKind.FASTMAIL, displayName = "Fastmail",
            imap = imap("imap.fastmail.com"), smtp = smtp("smtp.fastmail.com"),
            auth = listOf(AuthMethod.APP_PASSWORD),
            domains = setOf(
                "fastmail.com", "fastmail.fm", "fastmail.net", "fastmail.org",
                "fastmail.cn", "fastmail.de", "fastmail.es", "fastmail.fr", "fastmail.it",
                "fastmail.jp", "fastmail.uk", "fastmail.us",
                "messagingengine.com", "sent.com", "fastem.com", "eml.cc",
                "mailbox.org.uk",
            ),
            mxSuffixes = setOf("messagingengine.com"),
            appPasswordHelpUrl = FASTMAIL_APP_PW,
        ),
        Provider(
            id = "zoho", kind = ProviderKind.GENERIC_IMAP, displayName = "Zoho Mail",
            imap = imap("imap.zoho.com"), smtp = smtp("smtp.zoho.com"),
            auth = listOf(AuthMethod.APP_PASSWORD, AuthMethod.PASSWORD),
            domains = setOf("zoho.com", "zohomail.com"),
            mxSuffixes = setOf("zoho.com", "zohomail.com"),
            appPasswordHelpUrl = ZOHO_APP_PW,
        ),
        Provider(
            id = "zoho-eu", kind = ProviderKind.GENERIC_IMAP, displayName = "Zoho Mail",
            imap = imap("imap.zoho.eu"), smtp = smtp("smtp.zoho.eu"),
            auth = listOf(AuthMethod.APP_PASSWORD, AuthMethod.PASSWORD),
            domains = setOf("zoho.eu", "zohomail.eu"),
            mxSuffixes = setOf("zoho.eu"),
            appPasswordHelpUrl = "https://accounts.zoho.eu/home#security/app_password",
        ),
        // Proton Mail Bridge — local loopback endpoints, password login.
        Provider(
            id = "proton", kind = ProviderKind.PROTON_BRIDGE, displayName = "Proton Mail Bridge",
            imap = imap("127.0.0.1", 1143, STARTTLS), smtp = smtp("127.0.0.1", 1025, STARTTLS),
            auth = listOf(AuthMethod.PASSWORD),
            domains = setOf("proton.me", "protonmail.com", "protonmail.ch", "pm.me"),
            mxSuffixes = setOf("protonmail.ch"),
        ),
    )

    /**
     * Flattens every (domain, entry) pair into one map. With toMap, a domain listed by two entries
     * would keep only the later one. The keys are the lowercase literals above.
     */
    private val byDomain: Map<String, Provider> =
        all.flatMap { p -> p.domains.map { it to p } }.toMap()

    /**
     * Linear scan of `all`; returns null for an unknown id. It never finds the IONOS entries that
     * forMx creates on the fly.
     */
    fun byId(id: String): Provider? = all.firstOrNull { it.id == id }

    /**
     * Expects only the part after '@'. It does not trim whitespace. An empty string matches no key
     * and yields null.
     */
    fun forDomain(domain: String): Provider? =
        byDomain[domain.lowercase().trimEnd('.')]

    /**
     * Checks the listed suffixes first and falls back to a generated IONOS entry. It returns null
     * when neither applies.
     */
    fun forMx(mxHost: String): Provider? {
        // Normalizes the same way as forDomain, so "MX00.IONOS.DE." becomes "mx00.ionos.de".
        val h = mxHost.lowercase().trimEnd('.')
        // The match must be exact or sit after a dot, so "mx.kundenserver.de" matches ionos-de but
        // "notgmx.net" does not match "gmx.net". When several suffixes match, the longest one
        // wins. On equal length, maxByOrNull keeps the first, which follows the order of `all`.
        all.flatMap { p -> p.mxSuffixes.map { it to p } }
            // longest suffix wins on overlap
            .filter { (suf, _) -> h == suf || h.endsWith(".$suf") }
            .maxByOrNull { it.first.length }
            ?.let { return it.second }
        // Otherwise derive an IONOS provider from an ionos.<tld> MX host.
        return ionosCountryTld(h)?.let { ionos(it, mx = setOf("ionos.$it")) }
    }

    /** Extracts e.g. "de" / "co.uk" from an `mx*.ionos.<tld>` host; null for non-IONOS hosts. */
    internal fun ionosCountryTld(mxHost: String): String? {
        // The label must begin the host or follow a dot, then comes a 2–3 letter TLD with an
        // optional two-letter second part, anchored at the end. Examples: "mx00.ionos.co.uk" gives
        // "co.uk", and "mx.ionos.at" gives "at". Only lowercase letters match, which forMx ensures
        // before calling.
        val m = Regex("""(?:^|\.)ionos\.([a-z]{2,3}(?:\.[a-z]{2})?)$""").find(mxHost) ?: return null
        // Group 1 holds just the TLD, without the "ionos." prefix.
        return m.groupValues[1]
    }

    /** The generic IONOS (.com) provider. */
    val ionosFallback: Provider get() = byId("ionos-com")!!

    /**
     * Used both while building `all` and by forMx at runtime. A call creates a new entry each
     * time, with the id "ionos-<tld>", imap.ionos.<tld> on 993 SSL_TLS and smtp.ionos.<tld> on 587
     * STARTTLS. For example, "at" yields id "ionos-at" and host "imap.ionos.at".
     */
    private fun ionos(tld: String, mx: Set<String>, domains: Set<String> = emptySet()): Provider = Provider(
        id = "ionos-$tld", kind = ProviderKind.IONOS, displayName = "IONOS",
        imap = imap("imap.ionos.$tld"), smtp = smtp("smtp.ionos.$tld", 587, STARTTLS),
        auth = listOf(AuthMethod.PASSWORD),
        domains = domains, mxSuffixes = mx,
    )

    /** True for Outlook.com and Microsoft 365. */
    fun isMicrosoft(kind: ProviderKind?): Boolean =
        kind == ProviderKind.OUTLOOK_COM || kind == ProviderKind.MICROSOFT_365

    /**
     * Proton Mail talks IMAP/SMTP only through the local Proton Mail Bridge. Matches a chosen
     * [ProviderKind.PROTON_BRIDGE] entry or an address on a Proton domain.
     */
    fun isProton(email: String, kind: ProviderKind?): Boolean =
        kind == ProviderKind.PROTON_BRIDGE ||
            forDomain(email.trim().substringAfterLast('@', ""))?.kind == ProviderKind.PROTON_BRIDGE

    /** True when [host] is the loopback device itself (IPv4, IPv6, or name). */
    fun isLoopback(host: String): Boolean =
        host.trim().lowercase().trimEnd('.') in setOf("127.0.0.1", "localhost", "::1", "[::1]")

    /**
     * True when [email] belongs to a Microsoft-hosted mailbox. The address domain alone can't tell:
     * Microsoft 365 runs under custom domains that derive no provider, so the server [hosts]
     * are checked as well.
     */
    fun isMicrosoftAccount(email: String, vararg hosts: String): Boolean {
        // When the address has no '@', substringAfterLast gives "", which forDomain maps to null.
        // isMicrosoft(null) is then false.
        val byDomain = isMicrosoft(forDomain(email.substringAfterLast('@', ""))?.kind)
        // Blank hosts are skipped, and the rest are trimmed before lookup. A custom-domain address
        // with the host "outlook.office365.com" is still counted as Microsoft, because
        // forServerHost returns the Outlook.com entry.
        return byDomain || hosts.any { it.isNotBlank() && isMicrosoft(forServerHost(it.trim())?.kind) }
    }

    /** The known provider that serves [host] as its IMAP or SMTP endpoint, or null if unrecognized. */
    fun forServerHost(host: String): Provider? {
        // Lowercases and strips trailing dots, but does not trim spaces. isMicrosoftAccount trims
        // before calling.
        val h = host.lowercase().trimEnd('.')
        // An exact IMAP or SMTP host match is tried first and resolves by the order of `all`. Only
        // hosts not listed verbatim reach the suffix rules below.
        all.firstOrNull { it.imap.host == h || it.smtp.host == h }?.let { return it }
        // The suffix rules are checked top to bottom, and the first that applies decides the
        // result.
        return when {
            // Any of the six listed IONOS TLDs returns the first IONOS entry in `all`, which is
            // the .es one. The matched TLD does not select the entry, but its kind is IONOS in
            // every case.
            h.endsWith(".ionos.es") || h.endsWith(".ionos.de") || h.endsWith(".ionos.com")
                || h.endsWith(".ionos.co.uk") || h.endsWith(".ionos.fr") || h.endsWith(".ionos.it")
            -> all.first { it.kind == ProviderKind.IONOS }
            // Reached only for hosts not already matched exactly. Both ".office365.com" and
            // ".outlook.com" map to microsoft365 here, so "eur.outlook.com" yields Microsoft 365
            // rather than Outlook.com.
            h.endsWith(".office365.com") || h.endsWith(".outlook.com") -> byId("microsoft365")
            // Requires a dot before the suffix, so the bare "gmail.com" is not matched by this
            // rule.
            h.endsWith(".gmail.com") || h.endsWith(".googlemail.com") -> byId("gmail")
            else -> null
        }
    }
}
