package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.ImportOrigin
import com.zaldera.mail.core.api.ImportPlan
import com.zaldera.mail.core.api.ImportResult
import com.zaldera.mail.core.api.ImportedSecrets
import com.zaldera.mail.core.api.OutlookDetection
import com.zaldera.mail.core.api.OutlookImporter
import com.zaldera.mail.core.api.SkipReason
import com.zaldera.mail.core.api.SkippedAccount
import com.zaldera.mail.core.api.ThunderbirdProfile
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountColor
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ConnectionSecurity
import com.zaldera.mail.core.model.Identity
import com.zaldera.mail.core.model.IdentityId
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.core.model.ServerConfig
import com.zaldera.mail.core.model.ServerProtocol

import java.nio.file.Path

/**
 * A fake [OutlookImporter] that serves canned account lists for classic Outlook
 * and/or the new Outlook, per [classic] / [newList]. A POP3 account is skipped,
 * and on import any account already held by [accounts] is reported as a
 * duplicate instead of being added.
 */
class FakeOutlookImporter(
    private val accounts: AccountRepository? = null,
    private val classic: Boolean = true,
    private val english: Boolean = false,
    /** Whether the new Outlook also has an account list. */
    private val newList: Boolean = false,
) : OutlookImporter {

    /**
     * The fake only compares profile paths and never reads them. This path therefore only has to
     * differ from newProfile's and from ALL_SOURCES.
     */
    private val profile = ThunderbirdProfile(
        name = "Outlook",
        path = Path.of("HKEY_CURRENT_USER\\Software\\Microsoft\\Office\\16.0\\Outlook\\Profiles\\Outlook"),
        isDefault = true,
        false,
    )

    /** The new Outlook (OLK) — a *different* list from the classic one. */
    private val newProfile = ThunderbirdProfile(
        name = OutlookImporter.NEW_OUTLOOK_PROFILE,
        path = Path.of("C:\\Users\\Marta\\AppData\\Local\\Microsoft\\Olk"),
        isDefault = false,
        false,
    )

    /** Merged view across both sources — listed first when both are present. */
    private val allProfile = ThunderbirdProfile(
        name = "Outlook",
        path = OutlookImporter.ALL_SOURCES,
        isDefault = true,
        false,
    )

    /**
     * Shared by both classic plans, so every classic account and skip reports the same origin.
     */
    private val classicOrigin = ImportOrigin(ImportOrigin.Kind.OUTLOOK_CLASSIC, "Outlook")

    /**
     * Incoming mail is always IMAP on 993 with SSL/TLS. Outgoing mail uses 465 with SSL/TLS for
     * GMAIL and 587 with STARTTLS for every other kind. Both servers log in with the address and
     * share the same auth. Each account gets one default identity whose id is the account id plus
     * "-main".
     */
    private fun newAccount(
        id: String,
        email: String,
        name: String,
        color: AccountColor,
        kind: ProviderKind,
        host: String,
        smtp: String,
        auth: AuthMethod,
        org: String,
    ) = Account(
        id = AccountId(id),
        displayName = name,
        email = email,
        provider = kind,
        color = color,
        incoming = ServerConfig(
            ServerProtocol.IMAP,
            host,
            993,
            ConnectionSecurity.SSL_TLS,
            email,
            auth,
        ),
        outgoing = ServerConfig(
            ServerProtocol.SMTP,
            smtp,
            if (kind == ProviderKind.GMAIL) 465 else 587,
            if (kind == ProviderKind.GMAIL) ConnectionSecurity.SSL_TLS else ConnectionSecurity.STARTTLS,
            email,
            auth,
        ),
        identities = listOf(
            Identity(
                IdentityId("$id-main"),
                AccountId(id),
                if (english) "Anna Brook" else "Marta Gil",
                email,
                isDefault = true,
            ),
        ),
        organization = org,
    )

    /**
     * Reports one classic profile with four accounts when [classic] is set, and
     * five accounts on the new Outlook's list when [newList] is set.
     */
    override suspend fun detect(): OutlookDetection {
        // The counts agree with the plans. The classic list holds three importable accounts plus
        // one POP3 mailbox, giving 4. The new list holds four accounts plus one address without
        // servers, giving 5. windowsMail is true whatever the flags are.
        return OutlookDetection(
            classicProfiles = if (classic) 1 else 0,
            classicAccounts = if (classic) 4 else 0,
            windowsMail = true,
            newOutlookAccounts = if (newList) 5 else 0,
        )
    }

    /**
     * The merged source first, then both named sources, when both are present;
     * otherwise whichever one is.
     */
    override suspend fun findProfiles(): List<ThunderbirdProfile> = when {
        // The merged view comes first and is followed by the two lists it combines.
        classic && newList -> listOf(allProfile, profile, newProfile)
        newList -> listOf(newProfile)
        classic -> listOf(profile)
        else -> emptyList()
    }

    /**
     * Read whichever account list the chosen profile names: the merged list for
     * [OutlookImporter.ALL_SOURCES], the new Outlook's for its profile, and the
     * classic list otherwise.
     */
    override suspend fun readProfile(profile: ThunderbirdProfile): ImportPlan {
        // The merged profile is recognised only by its path, not by its display name, which it
        // shares with the classic profile.
        if (profile.path == OutlookImporter.ALL_SOURCES) {
            // Read the two lists separately, then merge them.
            val c = classicPlan()
            val n = newPlan()
            // A mailbox on both lists is one mailbox — keep it from the classic
            // side and report the new-list copy as a duplicate.
            val dupe = n.accounts.filter { x -> c.accounts.any { it.email.equals(x.email, true) } }
            // Built the same way as the origin in newPlan, so skips for duplicates report the same
            // origin as the new list's own entries.
            val newOrigin = ImportOrigin(ImportOrigin.Kind.OUTLOOK_NEW)
            // Subtracting works by equality, and every element of dupe came from n.accounts, so
            // each one is removed. Skips are listed as classic skips first, then new-list
            // duplicates, then the new list's own skips.
            return ImportPlan(
                accounts = c.accounts + (n.accounts - dupe.toSet()),
                needsAppPassword = c.needsAppPassword + n.needsAppPassword,
                skipped = c.skipped,
                skippedAccounts = c.skippedAccounts +
                    dupe.map { SkippedAccount(it.email, SkipReason.DUPLICATE, newOrigin) } +
                    n.skippedAccounts,
                // Per account, so each remembers the list it came from.
                origins = c.origins + n.origins,
            )
        }
        // Any path other than the new profile's, including an unknown one, falls back to the
        // classic list.
        return if (profile.path == newProfile.path) newPlan() else classicPlan()
    }

    /**
     * The new Outlook's list: the two IONOS mailboxes also on the classic list,
     * plus two Gmail accounts that need an app password. One address without
     * server settings is skipped.
     */
    private fun newPlan(): ImportPlan {
        // Destructuring a List takes its first four elements in order: the shared domain, the two
        // app-password addresses, then the domain of the skipped address.
        val (d1, g1, g2, dom2) = if (english)
            listOf("brookadvisory.example", "anna.brook.home@gmail.com", "ida.brook1950@gmail.com", "northgate-yard.example")
        else
            listOf("gil-asesores.example", "marta.gil.casa@gmail.com", "carmen.gil1950@gmail.com", "taller-gil.example")
        // Chooses the regional server suffix that goes with the language.
        val tld = if (english) "co.uk" else "es"
        val origin = ImportOrigin(ImportOrigin.Kind.OUTLOOK_NEW)
        return ImportPlan(
            accounts = listOf(
                newAccount(
                    "on-1", (if (english) "anna@" else "marta@") + d1, "$d1", AccountColor.TEAL,
                    ProviderKind.IONOS, "imap.ionos.$tld", "smtp.ionos.$tld", AuthMethod.PASSWORD, "IONOS",
                ),
                newAccount(
                    "on-2", (if (english) "bookings@" else "reservas@") + d1, "$d1", AccountColor.OCHRE,
                    ProviderKind.IONOS, "imap.ionos.$tld", "smtp.ionos.$tld", AuthMethod.PASSWORD, "IONOS",
                ),
                newAccount(
                    "on-3", g1, "Gmail", AccountColor.MAGENTA,
                    ProviderKind.GMAIL, "imap.gmail.com", "smtp.gmail.com", AuthMethod.APP_PASSWORD, "Gmail",
                ),
                newAccount(
                    "on-4", g2, "Gmail", AccountColor.GREEN,
                    ProviderKind.GMAIL, "imap.gmail.com", "smtp.gmail.com", AuthMethod.APP_PASSWORD, "Gmail",
                ),
            ),
            needsAppPassword = setOf(AccountId("on-3"), AccountId("on-4")),
            skipped = emptyList(),
            skippedAccounts = listOf(
                SkippedAccount("info@$dom2", SkipReason.NO_SERVERS, origin),
            ),
            origins = listOf("on-1", "on-2", "on-3", "on-4").associate { AccountId(it) to origin },
        )
    }

    /**
     * The classic list: two IONOS accounts with passwords, one Microsoft 365
     * account that signs in with OAuth2, and a POP3 mailbox that is skipped.
     */
    private fun classicPlan(): ImportPlan = if (english) {
        // The ids ol-1 to ol-3 are the same in both languages; only the addresses and names
        // differ. The POP3 mailbox appears both as text in skipped and as an entry in
        // skippedAccounts.
        ImportPlan(
            accounts = listOf(
                newAccount(
                    "ol-1", "anna@brookadvisory.example", "Advisory", AccountColor.TEAL,
                    ProviderKind.IONOS, "imap.ionos.co.uk", "smtp.ionos.co.uk", AuthMethod.PASSWORD, "IONOS",
                ),
                newAccount(
                    "ol-2", "bookings@brookadvisory.example", "Bookings", AccountColor.OCHRE,
                    ProviderKind.IONOS, "imap.ionos.co.uk", "smtp.ionos.co.uk", AuthMethod.PASSWORD, "IONOS",
                ),
                newAccount(
                    "ol-3", "anna.brook@northgate-freight.example", "Northgate Freight", AccountColor.BLUE,
                    ProviderKind.MICROSOFT_365, "outlook.office365.com", "smtp.office365.com", AuthMethod.OAUTH2, "Microsoft 365",
                ),
            ),
            needsAppPassword = emptySet(),
            skipped = listOf("anna.home@btinternet.example (POP3)"),
            skippedAccounts = listOf(
                SkippedAccount("anna.home@btinternet.example", SkipReason.POP3, classicOrigin),
            ),
            origins = listOf("ol-1", "ol-2", "ol-3").associate { AccountId(it) to classicOrigin },
        )
    } else {
        ImportPlan(
            accounts = listOf(
                newAccount(
                    "ol-1", "marta@gil-asesores.example", "Asesoría", AccountColor.TEAL,
                    ProviderKind.IONOS, "imap.ionos.es", "smtp.ionos.es", AuthMethod.PASSWORD, "IONOS",
                ),
                newAccount(
                    "ol-2", "reservas@gil-asesores.example", "Reservas", AccountColor.OCHRE,
                    ProviderKind.IONOS, "imap.ionos.es", "smtp.ionos.es", AuthMethod.PASSWORD, "IONOS",
                ),
                newAccount(
                    "ol-3", "marta.gil@arenal-logistica.example", "Arenal Logística", AccountColor.BLUE,
                    ProviderKind.MICROSOFT_365, "outlook.office365.com", "smtp.office365.com", AuthMethod.OAUTH2, "Microsoft 365",
                ),
            ),
            needsAppPassword = emptySet(),
            skipped = listOf("marta.casa@telefonica.net (POP3)"),
            skippedAccounts = listOf(
                SkippedAccount("marta.casa@telefonica.net", SkipReason.POP3, classicOrigin),
            ),
            origins = listOf("ol-1", "ol-2", "ol-3").associate { AccountId(it) to classicOrigin },
        )
    }

    /** The fake holds no stored passwords, so nothing is decrypted. */
    override suspend fun decryptPasswords(
        profile: ThunderbirdProfile,
        plan: ImportPlan,
    ): Map<AccountId, ImportedSecrets> = emptyMap()

    /**
     * Adds the accounts not already in the repository; accounts whose address is
     * already present are reported as duplicates.
     */
    override suspend fun import(
        profile: ThunderbirdProfile,
        plan: ImportPlan,
        includePasswords: Boolean,
    ): ImportResult {
        // Addresses are lowercased on both sides so the duplicate check ignores case. With no
        // repository the set is empty, so every planned account counts as fresh.
        val existing = accounts?.accounts?.value?.map { it.email.lowercase() }?.toSet() ?: emptySet()
        val (dupes, fresh) = plan.accounts.partition { it.email.lowercase() in existing }
        // Accounts are added in plan order. With no repository nothing is stored, yet the fresh
        // accounts are still reported as imported below.
        fresh.forEach { accounts?.add(it) }
        // Only the incoming server's auth decides this. For the classic plan ol-3 lands in
        // needsSignIn, while ol-1 and ol-2 land in needPassword.
        val blocked = fresh.filter { it.incoming.auth == AuthMethod.OAUTH2 }.map { it.id }.toSet()
        return ImportResult(
            imported = fresh.map { it.id },
            withPassword = emptySet(),
            needPassword = fresh.map { it.id }.toSet() - blocked,
            needsSignIn = blocked,
            alreadyPresent = dupes.map { it.email },
        )
    }
}
