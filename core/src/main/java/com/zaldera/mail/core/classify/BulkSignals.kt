package com.zaldera.mail.core.classify

/**
 * Stateless; header maps are looked up by lowercase names, so callers must pass lowercase keys.
 */
object BulkSignals {
    fun isSystemSender(email: String): Boolean {
        // Trimmed and lowercased before matching, so " Cron-Daily@host" gives "cron-daily", which
        // matches.
        val local = email.substringBefore('@').trim().lowercase()
        return SYSTEM_LOCAL.matches(local)
    }

    /** True when the message is machine-generated (cron output, DSN, bounce, auto-reply, etc.)
     *  and should never be treated as a real conversation. */
    fun isMachineGenerated(headers: Map<String, String>, fromEmail: String, subject: String): Boolean {
        // Auto-Submitted is the definitive RFC 3834 marker for machine-generated mail.
        // Any non-empty, non-"no" value means this is not a human-initiated message.
        val autoSub = headers["auto-submitted"]?.trim()?.lowercase()
        if (!autoSub.isNullOrEmpty() && autoSub != "no") return true
        // Cron daemon adds X-Cron-Env to every job it runs.
        if (headers.containsKey("x-cron-env")) return true
        // X-Autoreply / X-Autorespond used by auto-responder software.
        if (headers.containsKey("x-autoreply") || headers.containsKey("x-autorespond")) return true
        // Delivery Status Notification (bounce).
        val ct = headers["content-type"]?.lowercase()
        // Both delivery reports and read receipts (disposition-notification) count; other
        // multipart types such as multipart/mixed do not.
        if (ct != null && ct.startsWith("multipart/report") &&
            (ct.contains("delivery-status") || ct.contains("disposition-notification"))) return true
        // Null Return-Path == bounce or auto-generated DSN.
        if (headers["return-path"]?.trim() == "<>") return true
        // Cron subject pattern: "Cron <user@host> command" or "Anacron job N: ..."
        if (CRON_SUBJECT.containsMatchIn(subject.trim())) return true
        // System sender address pattern as fallback.
        return isSystemSender(fromEmail)
    }

    /**
     * matches() needs the whole local part, and the optional suffix must start with -, _, . or +,
     * so "root+alerts" matches but "rooted" does not.
     */
    private val SYSTEM_LOCAL = Regex(
        "^(root|cron|crond|daemon|mailer[-_.]?daemon|postmaster|" +
            "logwatch|logcheck|monit|nagios|icinga|zabbix|munin|" +
            "fail2ban|anacron|systemd|smartd|mdadm|" +
            "apache|www-data|nginx|nobody|wordpress|" +
            "backup|amavis|clamav|spamd|" +
            "uptime[-_.]?kuma|watchdog|system|host[-_.]?master)([-_.+].*)?$",
    )

    // Subjects produced by cron and anacron.
    private val CRON_SUBJECT = Regex(
        "^(cron <[^>]+>|anacron job )",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Any one signal is enough; every check only returns true, so their order affects cost, not
     * the result.
     */
    fun isBulk(headers: Map<String, String>): Boolean {
        // Shortcut: every check below is false on an empty map.
        if (headers.isEmpty()) return false
        // List-* headers are the clearest signal, regardless of other headers.
        if (headers.containsKey("list-unsubscribe") ||
            headers.containsKey("list-id") ||
            headers.containsKey("list-post")
        ) return true

        // Precedence: bulk/junk/list.
        val precedence = headers["precedence"]?.trim()?.lowercase()
        // A missing header gives null, which is not in the set.
        if (precedence in setOf("bulk", "junk", "list")) return true

        // Auto-Submitted != no (RFC 3834).
        val auto = headers["auto-submitted"]?.trim()?.lowercase()
        if (!auto.isNullOrEmpty() && auto != "no") return true

        // ESP sending signals (no body fetch required for these suppressors)
        if (headers.containsKey("feedback-id") || headers.containsKey("x-feedback-id")) return true

        // ESP header prefix signals
        val espHeaderMatch = headers.keys.any { key -> ESP_HEADERS.any { key.startsWith(it) } }
        // Prefix test, so "x-campaign" alone also covers "x-campaignid" and any longer name
        // starting with it.
        if (espHeaderMatch) return true

        // Domain signals on routing/identification headers
        val mayContainEspDomain = listOf("return-path", "sender", "x-mailer", "list-unsubscribe", "x-report-abuse")
        // Plain substring test on the lowercased value, so a subdomain such as
        // "bounce.sendgrid.net" or an address inside angle brackets still matches.
        if (mayContainEspDomain.any { key -> headers[key]?.lowercase()?.let { v -> ESP_DOMAINS.any { d -> v.contains(d) } } == true }) return true

        return false
    }

    /**
     * No-reply / notification heuristic on the local part of the From address.
     */
    fun isAutomatedSender(email: String): Boolean {
        // Unlike isSystemSender, the local part is not trimmed, so surrounding spaces prevent a
        // match.
        val local = email.substringBefore('@').lowercase()
        return AUTOMATED_LOCAL.matches(local)
    }

    // ESP/Marketing platform header prefixes. Detected as sending signals only.
    private val ESP_HEADERS = listOf(
        "x-mailchimp-",     // Mailchimp legacy
        "x-mc-user",        // Mailchimp transactional
        "x-campaign", "x-campaignid", // Mailchimp campaign metadata
        "x-sg-eid", "x-sg-id",   // SendGrid internal tracking
        "x-ses-outgoing",   // Amazon SES
        "x-mailgun-",       // Mailgun
        "x-msys-api",       // SparkPost
        "x-sparkpost",      // SparkPost
        "x-hs-",            // HubSpot
        "x-hubspot",        // HubSpot
        "x-mailjet-",       // Mailjet
        "x-sib-id",         // Sendinblue / Brevo
        "x-mailin-",        // Sendinblue / Brevo
        "x-mktg-",          // Marketo mailer headers
        "x-marketo",        // Marketo
        "x-sfmc-",          // Salesforce Marketing Cloud
        "x-exacttarget",    // ExactTarget (SFMC predecessor)
        "x-klaviyo",        // Klaviyo
        "x-cmail",          // Campaign Monitor
        "x-cm-",            // Campaign Monitor
        "x-newsletter",     // MailerLite
        "x-mailerlite",     // MailerLite
        "x-getresponse",    // GetResponse
        "x-aweber",         // AWeber
        "x-emarsys",        // Emarsys
        "x-ctct-",          // Constant Contact
        "x-roving-",        // Constant Contact
        "x-rpcampaign",     // Sendinblue / Brevo
        "x-listmember",     // Dotdigital / SmartFocus
        "x-mandrill-",      // Mandrill (MailChimp transactional)
        "x-mailer-sid",     // Mailchimp id
    )

    // Domain fragments that identify an ESP or bulk-mail provider in routing/sender headers.
    val ESP_DOMAINS = listOf(
        "mcsv.net", "mcdlv.net", "rsgsv.net", "mailchimpapp.net", // Mailchimp
        "mandrillapp.com",                                           // Mailchimp transactional
        "sendgrid.net",                                              // SendGrid
        "amazonses.com",                                             // Amazon SES
        "mailgun.org", "mailgun.net",                               // Mailgun
        "sparkpostmail.com",                                         // SparkPost
        "hubspotemail.net", "hs-email.net",                         // HubSpot
        "mailjet.com",                                               // Mailjet
        "sendinblue.com", "brevo.com",                              // Sendinblue / Brevo
        "mktomail.com",                                              // Marketo
        "exacttarget.com",                                           // Salesforce Marketing Cloud
        "klaviyomail.com",                                           // Klaviyo
        "cmail19.com", "cmail20.com", "createsend.com",             // Campaign Monitor
        "mailerlite.com",                                            // MailerLite
        "getresponse.com",                                           // GetResponse
        "aweber.com",                                                // AWeber
        "emarsys.net",                                               // Emarsys
        "constantcontact.com", "ctctcdn.com",                       // Constant Contact
        "salesforce-marketing.com",                                  // Salesforce Marketing Cloud alt
        "customeriomail.com",                                        // Customer.io
        "mailpoet.com",                                              // MailPoet
        "mlsend.com",                                                // MailerSend
        "acemsd.com",                                                // Benchmark Email
        "activehosted.com",                                          // ActiveCampaign
        "substack.com",                                              // Substack newsletters
        "beehiiv.com",                                               // Beehiiv
    )

    /**
     * Same whole-string rule: "noreply-billing" and "alerts.ops" match, while "newsroom" does not.
     */
    private val AUTOMATED_LOCAL = Regex(
        "^(no[-_.]?reply|do[-_.]?not[-_.]?reply|donotreply|mailer[-_.]?daemon|postmaster|" +
            "bounces?|notifications?|notify|alerts?|newsletters?|news|marketing|" +
            "mailing|automated|auto[-_.]?confirm|updates?|digest)([-_.+].*)?$",
    )
}
