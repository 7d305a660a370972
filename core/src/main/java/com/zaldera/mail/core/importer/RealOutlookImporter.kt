package com.zaldera.mail.core.importer

import com.zaldera.mail.core.accounts.JsonAccountRepository
import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.DiscoveredConfig
import com.zaldera.mail.core.api.DiscoveryEvent
import com.zaldera.mail.core.api.ImportOrigin
import com.zaldera.mail.core.api.ImportPlan
import com.zaldera.mail.core.api.ImportResult
import com.zaldera.mail.core.api.ImportedSecrets
import com.zaldera.mail.core.api.OutlookDetection
import com.zaldera.mail.core.api.OutlookImporter
import com.zaldera.mail.core.api.SecretVault
import com.zaldera.mail.core.api.SkipReason
import com.zaldera.mail.core.api.SkippedAccount
import com.zaldera.mail.core.api.ThunderbirdProfile
import com.zaldera.mail.core.api.VaultState
import com.zaldera.mail.core.discovery.AutoDiscovery
import com.zaldera.mail.core.discovery.Providers
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountColor
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ConnectionSecurity
import com.zaldera.mail.core.model.Identity
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.core.model.ServerConfig
import com.zaldera.mail.core.model.ServerProtocol
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Importa cuentas de Outlook para Windows: el Outlook clásico desde los perfiles del registro
 * ([registry]) y el Outlook nuevo desde sus JSON ([NewOutlookAccounts]), cuyos servidores salen del
 * descubrimiento ([discover]). Con [accounts] y [vault] null nada se guarda (p. ej. [OutlookCheck]).
 */
class RealOutlookImporter(
    private val accounts: AccountRepository?,
    private val vault: SecretVault?,
    private val registry: JnaRegistryReader,
    private val hasGoogle: () -> Boolean = { false },
    private val discover: (String) -> Flow<DiscoveryEvent> = { AutoDiscovery().discover(it) },
) : OutlookImporter {

    /** Dónde está en el registro cada cuenta clásica de un plan, para descifrar su contraseña. */
    private val registryPaths = ConcurrentHashMap<AccountId, String>()

    private val olk: Path? get() = System.getenv("LOCALAPPDATA")?.let { Path.of(it, "Microsoft", "Olk") }

    override suspend fun detect(): OutlookDetection = withContext(Dispatchers.IO) {
        val classic = classicProfiles().map { classicAccountKeys(it) }
        val local = System.getenv("LOCALAPPDATA")?.let { Path.of(it) }
        OutlookDetection(
            classicProfiles = classic.count { it.isNotEmpty() },
            classicAccounts = classic.sumOf { it.size },
            newOutlook = olk?.let { Files.isDirectory(it) } == true,
            windowsMail = local?.let { Files.isDirectory(it.resolve("Packages/microsoft.windowscommunicationsapps_8wekyb3d8bbwe")) } == true,
            newOutlookAccounts = NewOutlookAccounts.read(olk).accounts.size,
        )
    }

    override suspend fun findProfiles(): List<ThunderbirdProfile> = withContext(Dispatchers.IO) {
        val default = classicRoots.firstNotNullOfOrNull { registry.values(it.removeSuffix("\\Profiles"))["DefaultProfile"] as? String }
        val classic = classicProfiles().filter { classicAccountKeys(it).isNotEmpty() }.map { path ->
            val name = path.substringAfterLast('\\')
            ThunderbirdProfile(name, Path.of("HKEY_CURRENT_USER\\$path"), name == default, false)
        }
        val newList = olk?.takeIf { NewOutlookAccounts.read(it).accounts.isNotEmpty() }
            ?.let { ThunderbirdProfile(OutlookImporter.NEW_OUTLOOK_PROFILE, it, classic.isEmpty(), false) }
        when {
            classic.isNotEmpty() && newList != null ->
                listOf(ThunderbirdProfile("Outlook", OutlookImporter.ALL_SOURCES, true, false)) + classic + newList
            newList != null -> listOf(newList)
            else -> classic
        }
    }

    override suspend fun readProfile(profile: ThunderbirdProfile): ImportPlan {
        if (profile.path == OutlookImporter.ALL_SOURCES) {
            val c = classicProfiles().map { classicPlan(it) }.fold(ImportPlan(emptyList(), emptySet(), emptyList())) { a, b -> a + b }
            val n = newPlan()
            // Un buzón en las dos listas se toma del clásico.
            val dupe = n.accounts.filter { x -> c.accounts.any { it.email.equals(x.email, true) } }
            val newOrigin = ImportOrigin(ImportOrigin.Kind.OUTLOOK_NEW)
            return ImportPlan(
                accounts = c.accounts + (n.accounts - dupe.toSet()),
                needsAppPassword = c.needsAppPassword + n.needsAppPassword,
                skipped = c.skipped + n.skipped,
                skippedAccounts = c.skippedAccounts + dupe.map { SkippedAccount(it.email, SkipReason.DUPLICATE, newOrigin) } + n.skippedAccounts,
                origins = c.origins + n.origins,
            )
        }
        if (profile.name == OutlookImporter.NEW_OUTLOOK_PROFILE) return newPlan()
        return classicPlan(profile.path.toString().removePrefix("HKEY_CURRENT_USER\\"))
    }

    /** Contraseñas del Outlook clásico (DPAPI del usuario); el Outlook nuevo no guarda ninguna legible. */
    override suspend fun decryptPasswords(profile: ThunderbirdProfile, plan: ImportPlan): Map<AccountId, ImportedSecrets> =
        withContext(Dispatchers.IO) {
            plan.accounts.mapNotNull { a ->
                val values = registryPaths[a.id]?.let { registry.values(it) } ?: return@mapNotNull null
                val imap = password(values["IMAP Password"])
                val smtp = password(values["SMTP Password"])
                if (imap == null && smtp == null) null else a.id to ImportedSecrets(imap, smtp)
            }.toMap()
        }

    /** Con [includePasswords] y la bóveda abierta guarda las contraseñas descifradas; las demás quedan pendientes de pedir. */
    override suspend fun import(profile: ThunderbirdProfile, plan: ImportPlan, includePasswords: Boolean): ImportResult {
        val existing = accounts?.accounts?.value?.map { it.email.lowercase() }?.toSet().orEmpty()
        val (present, fresh) = plan.accounts.partition { it.email.lowercase() in existing }
        val withPassword = if (includePasswords && vault != null && vault.state.value == VaultState.UNLOCKED) {
            val targets = fresh.filter { it.incoming.auth != AuthMethod.OAUTH2 }
            RealThunderbirdImporter.keep(vault, decryptPasswords(profile, plan.copy(accounts = targets)))
        } else emptySet()
        fresh.forEach { accounts?.add(it) }
        val signIn = fresh.filter { it.incoming.auth == AuthMethod.OAUTH2 }.map { it.id }.toSet()
        return ImportResult(
            imported = fresh.map { it.id },
            withPassword = withPassword,
            needPassword = fresh.map { it.id }.toSet() - withPassword - signIn,
            needsSignIn = signIn,
            alreadyPresent = present.map { it.email },
        )
    }

    private operator fun ImportPlan.plus(o: ImportPlan) = ImportPlan(
        accounts + o.accounts, needsAppPassword + o.needsAppPassword, skipped + o.skipped,
        skippedAccounts + o.skippedAccounts, origins + o.origins,
    )

    private val classicRoots = listOf("16.0", "15.0").map { "Software\\Microsoft\\Office\\$it\\Outlook\\Profiles" }

    private fun classicProfiles(): List<String> =
        classicRoots.flatMap { root -> registry.subKeys(root).map { "$root\\$it" } }

    /** Las claves de cuenta de un perfil: las subclaves de la rama de cuentas de correo. */
    private fun classicAccountKeys(profile: String): List<String> {
        val base = "$profile\\$MAIL_ACCOUNTS"
        return registry.subKeys(base).map { "$base\\$it" }.filter { registry.values(it).containsKey("Account Name") }
    }

    private suspend fun classicPlan(profile: String): ImportPlan = withContext(Dispatchers.IO) {
        val origin = ImportOrigin(ImportOrigin.Kind.OUTLOOK_CLASSIC, profile.substringAfterLast('\\'))
        val out = ArrayList<Account>()
        val appPassword = HashSet<AccountId>()
        val skipped = ArrayList<SkippedAccount>()
        for (key in classicAccountKeys(profile)) {
            val v = registry.values(key)
            val email = str(v["Email"]) ?: str(v["IMAP User"])?.takeIf { '@' in it }
            val name = str(v["Account Name"]) ?: email ?: continue
            val reason = when {
                v.containsKey("POP3 Server") -> SkipReason.POP3
                v.containsKey("HTTP Server URL") || v.containsKey("HTTPMail Server") -> SkipReason.HTTP
                !v.containsKey("IMAP Server") -> SkipReason.UNKNOWN_TYPE
                email == null -> SkipReason.NO_ADDRESS
                v.containsKey("SMTP Server").not() -> SkipReason.NO_SERVERS
                else -> null
            }
            if (reason != null) { skipped += SkippedAccount(email ?: name, reason, origin); continue }
            val host = str(v["IMAP Server"])!!.lowercase()
            val known = Providers.forServerHost(host)
            val auth = when {
                known == null -> AuthMethod.PASSWORD
                AuthMethod.OAUTH2 in known.auth -> AuthMethod.OAUTH2
                else -> known.auth.first()
            }
            val imapSsl = int(v["IMAP Use SSL"]) == 1
            val smtpSecurity = when (int(v["SMTP Secure Connection"]) ?: if (int(v["SMTP Use SSL"]) == 1) 1 else 0) {
                1 -> ConnectionSecurity.SSL_TLS
                2, 3 -> ConnectionSecurity.STARTTLS
                else -> ConnectionSecurity.NONE
            }
            val id = JsonAccountRepository.newAccountId()
            if (auth == AuthMethod.APP_PASSWORD) appPassword += id
            registryPaths[id] = key
            out += account(
                id, name, email!!, known?.kind ?: ProviderKind.GENERIC_IMAP,
                ServerConfig(ServerProtocol.IMAP, host, int(v["IMAP Port"]) ?: if (imapSsl) 993 else 143,
                    if (imapSsl) ConnectionSecurity.SSL_TLS else ConnectionSecurity.NONE, str(v["IMAP User"]) ?: email, auth),
                ServerConfig(ServerProtocol.SMTP, str(v["SMTP Server"])!!.lowercase(),
                    int(v["SMTP Port"]) ?: if (smtpSecurity == ConnectionSecurity.SSL_TLS) 465 else 587,
                    smtpSecurity, str(v["SMTP User"]) ?: str(v["IMAP User"]) ?: email, auth),
                str(v["Display Name"]), out.size,
            )
        }
        ImportPlan(out, appPassword, skipped.map { it.address }, skipped, out.associate { it.id to origin })
    }

    /** El Outlook nuevo: direcciones de sus JSON, servidores del descubrimiento. */
    private suspend fun newPlan(): ImportPlan {
        val origin = ImportOrigin(ImportOrigin.Kind.OUTLOOK_NEW)
        val found = withContext(Dispatchers.IO) { NewOutlookAccounts.read(olk) }.accounts
        val out = ArrayList<Account>()
        val appPassword = HashSet<AccountId>()
        val skipped = ArrayList<SkippedAccount>()
        for (f in found) {
            if (f.kind == NewOutlookAccounts.Kind.POP) { skipped += SkippedAccount(f.email, SkipReason.POP3, origin); continue }
            val config = withTimeoutOrNull(9_000) {
                discover(f.email).filterIsInstance<DiscoveryEvent.Finished>().firstOrNull()?.config
            }
            if (config == null) { skipped += SkippedAccount(f.email, SkipReason.NO_SERVERS, origin); continue }
            val auth = authFor(config)
            val id = JsonAccountRepository.newAccountId()
            if (auth == AuthMethod.APP_PASSWORD) appPassword += id
            out += account(
                id, config.providerDisplayName ?: f.email.substringAfter('@'), f.email, config.provider,
                config.incoming.copy(auth = auth), config.outgoing.copy(auth = auth), f.displayName, out.size,
            )
        }
        return ImportPlan(out, appPassword, skipped.map { it.address }, skipped, out.associate { it.id to origin })
    }

    /** Google con OAuth solo si la app lo ofrece; si no, contraseña de aplicación. */
    private fun authFor(config: DiscoveredConfig): AuthMethod = when {
        AuthMethod.OAUTH2 in config.authMethods -> AuthMethod.OAUTH2
        config.provider == ProviderKind.GMAIL && hasGoogle() -> AuthMethod.OAUTH2
        else -> config.authMethods.firstOrNull() ?: AuthMethod.PASSWORD
    }

    private fun account(
        id: AccountId, name: String, email: String, kind: ProviderKind,
        incoming: ServerConfig, outgoing: ServerConfig, person: String?, index: Int,
    ): Account {
        val base = accounts?.accounts?.value?.size ?: 0
        return Account(
            id = id,
            displayName = name,
            email = email,
            color = AccountColor.entries[(base + index) % AccountColor.entries.size],
            provider = kind,
            incoming = incoming,
            outgoing = outgoing,
            identities = listOf(Identity(JsonAccountRepository.newIdentityId(), id, person ?: email, email, isDefault = true)),
            order = base + index,
        )
    }

    private companion object {
        /** La rama de cuentas de correo de un perfil de Outlook (MAPI). */
        const val MAIL_ACCOUNTS = "9375CFF0413111d3B88A00104B2A6676"

        /** Los textos del registro de Outlook van como binario UTF-16LE terminado en cero. */
        fun str(v: Any?): String? = when (v) {
            is String -> v
            is ByteArray -> String(v, Charsets.UTF_16LE)
            else -> null
        }?.trimEnd('\u0000')?.trim()?.takeIf { it.isNotEmpty() }

        fun int(v: Any?): Int? = when (v) {
            is Int -> v
            is ByteArray -> if (v.size == 4) (v[0].toInt() and 0xFF) or ((v[1].toInt() and 0xFF) shl 8) or
                ((v[2].toInt() and 0xFF) shl 16) or ((v[3].toInt() and 0xFF) shl 24) else null
            else -> null
        }
    }

    /** `IMAP Password`/`SMTP Password`: un byte de versión y un bloque DPAPI con el texto UTF-16LE. */
    private fun password(v: Any?): String? {
        val blob = v as? ByteArray ?: return null
        if (blob.size < 2) return null
        return registry.unprotect(blob.copyOfRange(1, blob.size))?.let { str(it) }
    }
}
