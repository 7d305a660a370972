/*
 * Normalizes a domain and reports it as public when it appears in an exact-match set or starts
 * with one of a few provider prefixes. Both collections are fixed when the object initializes and
 * never change.
 */
package com.zaldera.mail.core.classify

/**
 * Known free / public mailbox provider domains, whose sender domains
 * can't identify an organization.
 */
object PublicDomains {
    /**
     * Entries are lowercase and have no leading "@", which is the form isPublic normalizes input
     * to before the lookup.
     */
    private val EXACT = setOf(
        "gmail.com", "googlemail.com",
        "outlook.com", "outlook.es", "live.com", "msn.com", "passport.com",
        "icloud.com", "me.com", "mac.com",
        "ymail.com", "rocketmail.com",
        "aol.com", "aim.com",
        "proton.me", "protonmail.com", "protonmail.ch", "pm.me", "tutanota.com", "tuta.io", "tutamail.com",
        "fastmail.com", "fastmail.fm", "hey.com", "zoho.com", "zohomail.com",
        "mail.com", "email.com", "gmx.com", "gmx.net", "gmx.de", "gmx.at", "gmx.ch",
        "web.de", "t-online.de", "freenet.de", "posteo.de", "mailbox.org",
        "orange.fr", "wanadoo.fr", "free.fr", "laposte.net", "sfr.fr",
        "libero.it", "virgilio.it", "tiscali.it", "alice.it",
        "telefonica.net", "movistar.es", "terra.es",
        "wp.pl", "o2.pl", "onet.pl", "interia.pl", "seznam.cz",
        "mail.ru", "inbox.ru", "list.ru", "bk.ru", "yandex.ru", "yandex.com", "ya.ru", "rambler.ru",
        "ukr.net", "qq.com", "foxmail.com", "163.com", "126.com", "yeah.net",
        "sina.com", "sohu.com", "naver.com", "hanmail.net", "daum.net", "nate.com",
        "rediffmail.com", "uol.com.br", "bol.com.br", "terra.com.br", "ig.com.br", "sapo.pt",
        "bigpond.com", "btinternet.com", "sky.com", "virginmedia.com",
        "comcast.net", "verizon.net", "att.net", "sbcglobal.net",
        "shaw.ca", "rogers.com", "telus.net",
        "online.no", "telia.com", "spray.se",
        "hotmail.de", "hotmail.fr", "hotmail.it", "hotmail.es", "hotmail.co.uk",
    )

    // Regional / free prefixes: hotmail.de, hotmail.co.uk, yahoo.*, …
    private val PREFIXES = listOf("hotmail.", "yahoo.", "live.", "outlook.", "gmx.", "yandex.", "windowslive.")

    fun isPublic(domain: String): Boolean {
        // Trimming runs first, so surrounding spaces don't stop the single leading "@" from being
        // removed.
        val d = domain.trim().lowercase().removePrefix("@")
        // Regional variants such as "yahoo.co.jp" match through the "yahoo." prefix, while a
        // subdomain such as "mail.gmail.com" matches neither check.
        return EXACT.contains(d) || PREFIXES.any { d.startsWith(it) }
    }
}
