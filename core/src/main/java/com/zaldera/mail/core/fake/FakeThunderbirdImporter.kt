package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.ImportPlan
import com.zaldera.mail.core.api.ImportResult
import com.zaldera.mail.core.api.ImportedSecrets
import com.zaldera.mail.core.api.PasswordImportReport
import com.zaldera.mail.core.api.PasswordProblem
import com.zaldera.mail.core.api.ThunderbirdImporter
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
 * In-memory stand-in for the Thunderbird importer.
 *
 * Pretends to find one default Thunderbird profile with two accounts, decrypts no
 * passwords, and "imports" the planned accounts, skipping those already added.
 *
 * [accounts] is optional: when given, import skips addresses that already exist (checked
 * against its current state) and adds the new accounts to it. With no repository nothing
 * is skipped or added.
 */
class FakeThunderbirdImporter(
    private val accounts: AccountRepository? = null,
    private val english: Boolean = false,
) : ThunderbirdImporter {

    private val profile = ThunderbirdProfile(
        name = "default-release",
        path = Path.of(System.getProperty("user.home"), ".thunderbird", "abcd1234.default-release"),
        isDefault = true,
        hasMasterPassword = false,
    )

    override suspend fun findProfiles(): List<ThunderbirdProfile> = listOf(profile)

    /**
     * The profile argument is ignored, so every profile yields the same plan.
     */
    override suspend fun readProfile(profile: ThunderbirdProfile): ImportPlan {
        // The property is read on every call and must equal "true" exactly. Any other value gives
        // the two-account plan.
        val many = System.getProperty("onebmail.fakeMany") == "true"

        // Thunderbird's accounts (two of them) plus one RSS folder.
        // `onebmail.fakeMany` bulks out the plan with more IONOS accounts for manual
        // testing. The English variant uses .co.uk domains and English names.
        val (thunderbirdDomain, staleDomain) = if (english) {
            "emmaclarke.co.uk" to "northgate-freight-tb.co.uk"
        } else {
            "elenaruiz.es" to "arenal-logistica-tb.es"
        }

        // Pool of local-parts for extra IONOS accounts (manual-testing mode only).
        val extraLocals = if (english) listOf(
            "emma", "hello", "orders", "operations", "hr", "tenders",
            "south.dock", "fleet", "quality", "purchasing", "support",
        ) else listOf(
            "elena", "hola", "pedidos", "operaciones", "rrhh", "licitaciones",
            "muelle.sur", "flota", "calidad", "compras", "soporte",
        )
        val extras = if (many) extraLocals.mapIndexed { i, local ->
            val domain = if (i < 2) thunderbirdDomain else staleDomain
            // Ids run from tb-x0 to tb-x10. The first two extras use the primary domain and the
            // rest use the stale one. Colours cycle through AccountColor.entries by index modulo
            // its size.
            makeAccount("tb-x$i", "$local@$domain", local, AccountColor.entries[i % AccountColor.entries.size])
        } else emptyList()

        return ImportPlan(
            accounts = listOf(
                makeAccount("tb-1", "${if (english) "invoices@" else "facturas@"}$thunderbirdDomain", if (english) "Invoices" else "Facturas", AccountColor.TEAL),
                makeAccount("tb-2", "web@$thunderbirdDomain", "Web", AccountColor.OCHRE),
            ) + extras,
            needsAppPassword = emptySet(),
            // Folders (RSS/Atom subscriptions) that live under the profile root.
            skipped = listOf(
                if (english) "Blogs & News Feeds (RSS)" else "Blogs y noticias (RSS)",
            ),
        )
    }

    /**
     * An empty map is consistent with needsAppPassword being empty in every plan.
     */
    override suspend fun decryptPasswords(profile: ThunderbirdProfile, plan: ImportPlan): Map<AccountId, ImportedSecrets> =
        emptyMap()

    /**
     * Fake import. The "already-added" set is derived from the repository's current
     * accounts (which is also where the new accounts get added), so repeated calls don't
     * double-add. With no repository nothing counts as a duplicate.
     */
    override suspend fun import(profile: ThunderbirdProfile, plan: ImportPlan, includePasswords: Boolean): ImportResult {
        // The existing addresses are read once, before any add, and compared case-insensitively.
        // Two plan entries sharing an address are therefore both treated as fresh.
        val existingEmails = accounts?.accounts?.value?.map { it.email.lowercase() }?.toSet().orEmpty()
        // skippedDuplicates keeps each address in its original case, not the lowercased form used
        // for matching.
        val (duplicates, fresh) = plan.accounts.partition { it.email.lowercase() in existingEmails }
        // With no repository nothing is stored, yet every plan account is still reported as
        // imported.
        fresh.forEach { accounts?.add(it) }
        val ids = fresh.map { it.id }
        return ImportResult(
            imported = ids,
            // Every imported account carries its saved login when passwords are on.
            withPassword = if (includePasswords) ids.toSet() else emptySet(),
            needPassword = if (includePasswords) emptySet() else ids.toSet(),
            needsSignIn = emptySet(),
            alreadyPresent = duplicates.map { it.email },
            passwords = if (includePasswords) PasswordImportReport(
                saved = ids.toSet(),
                missing = emptySet(),
                problem = null,
                decrypted = ids.size,
                loginsFound = ids.size,
            ) else null,
        )
    }

    /** Fake: claims a saved login matched every password-secured account on imap.ionos.es. */
    override suspend fun importPasswords(
        profile: ThunderbirdProfile,
        accounts: List<com.zaldera.mail.core.model.Account>,
    ): PasswordImportReport {
        // Accounts with any other auth method appear in neither saved nor missing.
        val secured = accounts.filter {
            it.incoming.auth == com.zaldera.mail.core.model.AuthMethod.PASSWORD ||
                it.incoming.auth == com.zaldera.mail.core.model.AuthMethod.APP_PASSWORD
        }
        // Only the exact host "imap.ionos.es" counts as a match. Accounts built in the English
        // variant use "imap.ionos.co.uk", so they all land in missing.
        val (matched, unmatched) = secured.partition { it.incoming.host == "imap.ionos.es" }
        return PasswordImportReport(
            saved = matched.map { it.id }.toSet(),
            missing = unmatched.map { it.id }.toSet(),
            problem = if (matched.isEmpty() && secured.isNotEmpty()) PasswordProblem.NO_MATCH else null,
            decrypted = matched.size,
            loginsFound = matched.size,
        )
    }

    /**
     * The identity id is "<id>-main" and always carries the fixed owner name, not the account's
     * display name. The English variant swaps only the hosts, keeping ports and security.
     */
    private fun makeAccount(id: String, email: String, name: String, color: AccountColor) = Account(
        id = AccountId(id),
        displayName = name,
        email = email,
        color = color,
        provider = ProviderKind.IONOS,
        incoming = ServerConfig(ServerProtocol.IMAP, "imap.ionos.es", 993, ConnectionSecurity.SSL_TLS, email, AuthMethod.PASSWORD),
        outgoing = ServerConfig(ServerProtocol.SMTP, "smtp.ionos.es", 587, ConnectionSecurity.STARTTLS, email, AuthMethod.PASSWORD),
        identities = listOf(
            Identity(IdentityId("$id-main"), AccountId(id), if (english) "Emma Clarke" else "Elena Ruiz", email, isDefault = true),
        ),
    ).let { account ->
        // English variant uses .co.uk hosts.
        if (english) account.copy(
            incoming = account.incoming.copy(host = "imap.ionos.co.uk"),
            outgoing = account.outgoing.copy(host = "smtp.ionos.co.uk"),
        ) else account
    }
}
