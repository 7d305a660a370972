package com.zaldera.mail.core.importer

import com.zaldera.mail.core.accounts.JsonAccountRepository
import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.ImportOrigin
import com.zaldera.mail.core.api.ImportPlan
import com.zaldera.mail.core.api.ImportResult
import com.zaldera.mail.core.api.ImportedSecrets
import com.zaldera.mail.core.api.PasswordImportReport
import com.zaldera.mail.core.api.PasswordProblem
import com.zaldera.mail.core.api.SecretVault
import com.zaldera.mail.core.api.SkipReason
import com.zaldera.mail.core.api.SkippedAccount
import com.zaldera.mail.core.api.ThunderbirdImporter
import com.zaldera.mail.core.api.ThunderbirdProfile
import com.zaldera.mail.core.api.VaultState
import com.zaldera.mail.core.discovery.Providers
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountColor
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ConnectionSecurity
import com.zaldera.mail.core.model.Identity
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.core.model.SecretKey
import com.zaldera.mail.core.model.ServerConfig
import com.zaldera.mail.core.model.ServerProtocol
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Importa cuentas IMAP de los perfiles de Thunderbird: `profiles.ini` para encontrarlos,
 * `prefs.js` ([PrefsJs]) para las cuentas y `key4.db` + `logins.json` ([NssLogins]) para las
 * contraseñas guardadas (solo sin contraseña maestra).
 *
 * [hasGoogle]: si la app ofrece inicio de sesión con Google; sin él, una cuenta de Gmail con OAuth2
 * en Thunderbird pasa a contraseña de aplicación.
 */
class RealThunderbirdImporter(
    private val accounts: AccountRepository,
    private val vault: SecretVault,
    private val hasGoogle: () -> Boolean = { false },
    /** Carpetas raíz de Thunderbird donde se busca `profiles.ini`. */
    private val roots: List<Path> = defaultRoots(),
) : ThunderbirdImporter {

    override suspend fun findProfiles(): List<ThunderbirdProfile> = withContext(Dispatchers.IO) {
        roots.flatMap { root -> runCatching { profilesIn(root) }.getOrDefault(emptyList()) }
            .distinctBy { it.path.toAbsolutePath().normalize() }
    }

    override suspend fun readProfile(profile: ThunderbirdProfile): ImportPlan = withContext(Dispatchers.IO) {
        val prefsFile = profile.path.resolve("prefs.js")
        val prefs = PrefsJs.parse(if (Files.isRegularFile(prefsFile)) Files.readString(prefsFile) else "")
        val origin = ImportOrigin(ImportOrigin.Kind.THUNDERBIRD, profile.name)
        val existing = accounts.accounts.value.map { it.email.lowercase() }.toSet()
        val planned = ArrayList<Account>()
        val needsAppPassword = HashSet<AccountId>()
        val skipped = ArrayList<String>()
        val skippedAccounts = ArrayList<SkippedAccount>()

        for (acc in prefs.list("mail.accountmanager.accounts")) {
            val server = prefs.string("mail.account.$acc.server") ?: continue
            val sp = "mail.server.$server."
            val type = prefs.string("${sp}type") ?: continue
            val identities = prefs.list("mail.account.$acc.identities")
            val email = identities.firstNotNullOfOrNull { prefs.string("mail.identity.$it.useremail") }?.trim()
            val label = prefs.string("${sp}name") ?: email ?: server
            val skip = when {
                type == "none" -> continue // Carpetas locales.
                type == "rss" -> { skipped += label; continue }
                type == "pop3" -> SkipReason.POP3
                type != "imap" -> SkipReason.UNKNOWN_TYPE
                email.isNullOrEmpty() -> SkipReason.NO_ADDRESS
                email.lowercase() in existing || planned.any { it.email.equals(email, ignoreCase = true) } -> SkipReason.DUPLICATE
                else -> null
            }
            if (skip != null) {
                skipped += label
                skippedAccounts += SkippedAccount(email ?: label, skip, origin)
                continue
            }
            val address = email!!
            val incoming = incoming(prefs, sp, address)
            val outgoing = outgoing(prefs, identities, address)
            if (incoming == null || outgoing == null) {
                skipped += label
                skippedAccounts += SkippedAccount(address, SkipReason.NO_SERVERS, origin)
                continue
            }
            val known = Providers.forServerHost(incoming.host)
            val auth = authFor(incoming.auth, known?.auth)
            val id = JsonAccountRepository.newAccountId()
            if (auth == AuthMethod.APP_PASSWORD) needsAppPassword += id
            val ids = identities.mapNotNull { idKey ->
                val mail = prefs.string("mail.identity.$idKey.useremail")?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                Identity(
                    id = JsonAccountRepository.newIdentityId(),
                    accountId = id,
                    name = prefs.string("mail.identity.$idKey.fullName")?.takeIf { it.isNotBlank() } ?: mail,
                    email = mail,
                    replyTo = prefs.string("mail.identity.$idKey.reply_to")?.takeIf { it.isNotBlank() },
                    signatureHtml = prefs.string("mail.identity.$idKey.htmlSigText")?.takeIf { it.isNotBlank() },
                )
            }.mapIndexed { i, it -> if (i == 0) it.copy(isDefault = true) else it }
            planned += Account(
                id = id,
                displayName = label,
                email = address,
                color = AccountColor.entries[(existing.size + planned.size) % AccountColor.entries.size],
                provider = known?.kind ?: ProviderKind.GENERIC_IMAP,
                incoming = incoming.copy(auth = auth),
                outgoing = outgoing.copy(auth = if (outgoing.auth == AuthMethod.NONE) AuthMethod.NONE else auth),
                identities = ids,
                order = existing.size + planned.size,
            )
        }
        ImportPlan(planned, needsAppPassword, skipped, skippedAccounts, planned.associate { it.id to origin })
    }

    override suspend fun decryptPasswords(profile: ThunderbirdProfile, plan: ImportPlan): Map<AccountId, ImportedSecrets> {
        val logins = (withContext(Dispatchers.IO) { NssLogins.read(profile.path) } as? NssLogins.Result.Ok)?.logins
            ?: return emptyMap()
        return match(plan.accounts, logins)
    }

    override suspend fun import(profile: ThunderbirdProfile, plan: ImportPlan, includePasswords: Boolean): ImportResult {
        val existing = accounts.accounts.value.map { it.email.lowercase() }.toSet()
        val (present, fresh) = plan.accounts.partition { it.email.lowercase() in existing }
        val report = if (includePasswords) importPasswordsFor(profile, fresh.filter { it.incoming.auth != AuthMethod.OAUTH2 }) else null
        fresh.forEach { accounts.add(it) }
        val withPassword = report?.saved.orEmpty()
        val signIn = fresh.filter { it.incoming.auth == AuthMethod.OAUTH2 }.map { it.id }.toSet()
        return ImportResult(
            imported = fresh.map { it.id },
            withPassword = withPassword,
            needPassword = fresh.map { it.id }.toSet() - withPassword - signIn,
            needsSignIn = signIn,
            alreadyPresent = present.map { it.email },
            passwords = report,
        )
    }

    override suspend fun importPasswords(profile: ThunderbirdProfile, accounts: List<Account>): PasswordImportReport =
        importPasswordsFor(profile, accounts)

    /** Descifra los logins del perfil y guarda en la bóveda los de [targets]. */
    private suspend fun importPasswordsFor(profile: ThunderbirdProfile, targets: List<Account>): PasswordImportReport {
        val ids = targets.map { it.id }.toSet()
        if (vault.state.value != VaultState.UNLOCKED) return PasswordImportReport(emptySet(), ids, PasswordProblem.VAULT_UNAVAILABLE)
        val logins = when (val r = withContext(Dispatchers.IO) { NssLogins.read(profile.path) }) {
            is NssLogins.Result.Failed -> return PasswordImportReport(emptySet(), ids, r.problem, r.detail)
            is NssLogins.Result.Ok -> r
        }
        if (logins.logins.isEmpty()) {
            return PasswordImportReport(emptySet(), ids, PasswordProblem.NO_SAVED_PASSWORDS, loginsFound = logins.found, decrypted = 0)
        }
        val saved = keep(vault, match(targets, logins.logins))
        return PasswordImportReport(
            saved = saved,
            missing = ids - saved,
            problem = if (saved.isEmpty() && ids.isNotEmpty()) PasswordProblem.NO_MATCH else null,
            loginsFound = logins.found,
            decrypted = logins.logins.size,
        )
    }

    /**
     * What this app uses for a Thunderbird auth method: OAuth2 stays OAuth2 where the provider
     * signs in that way (Google only when [hasGoogle]); a provider that only takes app
     * passwords gets [AuthMethod.APP_PASSWORD].
     */
    private fun authFor(tb: AuthMethod, provider: List<AuthMethod>?): AuthMethod = when {
        provider == null -> if (tb == AuthMethod.OAUTH2) AuthMethod.PASSWORD else tb
        tb == AuthMethod.OAUTH2 && AuthMethod.OAUTH2 in provider -> AuthMethod.OAUTH2
        tb == AuthMethod.OAUTH2 && provider.contains(AuthMethod.APP_PASSWORD) && hasGoogle() -> AuthMethod.OAUTH2
        AuthMethod.APP_PASSWORD in provider -> AuthMethod.APP_PASSWORD
        AuthMethod.OAUTH2 in provider -> AuthMethod.OAUTH2
        else -> if (tb == AuthMethod.OAUTH2) AuthMethod.PASSWORD else tb
    }

    companion object {
        /** Las carpetas habituales de Thunderbird en Linux (normal, Flatpak, Snap), macOS y Windows. */
        fun defaultRoots(): List<Path> {
            val home = Path.of(System.getProperty("user.home"))
            return listOfNotNull(
                home.resolve(".thunderbird"),
                home.resolve(".var/app/org.mozilla.Thunderbird/.thunderbird"),
                home.resolve("snap/thunderbird/common/.thunderbird"),
                home.resolve("Library/Thunderbird"),
                System.getenv("APPDATA")?.let { Path.of(it, "Thunderbird") },
            )
        }

        /** Los perfiles de `profiles.ini`; el predeterminado es el de la sección `[Install…]` o `Default=1`. */
        internal fun profilesIn(root: Path): List<ThunderbirdProfile> {
            val ini = root.resolve("profiles.ini")
            if (!Files.isRegularFile(ini)) return emptyList()
            val sections = LinkedHashMap<String, MutableMap<String, String>>()
            var current: MutableMap<String, String>? = null
            for (raw in Files.readAllLines(ini)) {
                val line = raw.trim()
                when {
                    line.startsWith("[") && line.endsWith("]") ->
                        current = sections.getOrPut(line.substring(1, line.length - 1)) { HashMap() }
                    '=' in line -> current?.put(line.substringBefore('=').trim(), line.substringAfter('=').trim())
                }
            }
            val installDefault = sections.filterKeys { it.startsWith("Install") }.values.firstNotNullOfOrNull { it["Default"] }
            return sections.filterKeys { it.startsWith("Profile") }.values.mapNotNull { s ->
                val rel = s["Path"] ?: return@mapNotNull null
                val dir = if (s["IsRelative"] == "1") root.resolve(rel) else Path.of(rel)
                if (!Files.isDirectory(dir)) return@mapNotNull null
                ThunderbirdProfile(
                    name = s["Name"] ?: dir.fileName.toString(),
                    path = dir,
                    isDefault = if (installDefault != null) rel == installDefault else s["Default"] == "1",
                    hasMasterPassword = NssLogins.hasMasterPassword(dir),
                )
            }
        }

        /** `socketType`/`try_ssl` de Thunderbird: 3 = SSL/TLS, 2 = STARTTLS, 0 = ninguno. */
        private fun security(v: Int?, default: ConnectionSecurity): ConnectionSecurity = when (v) {
            3 -> ConnectionSecurity.SSL_TLS
            2 -> ConnectionSecurity.STARTTLS
            0 -> ConnectionSecurity.NONE
            else -> default
        }

        /** `authMethod` de Thunderbird: 10 = OAuth2, 1 = ninguno; el resto, contraseña. */
        private fun auth(v: Int?): AuthMethod = when (v) {
            10 -> AuthMethod.OAUTH2
            1 -> AuthMethod.NONE
            else -> AuthMethod.PASSWORD
        }

        private fun incoming(prefs: PrefsJs, sp: String, email: String): ServerConfig? {
            val host = (prefs.string("${sp}realhostname") ?: prefs.string("${sp}hostname"))?.lowercase() ?: return null
            val security = security(prefs.int("${sp}socketType"), ConnectionSecurity.NONE)
            val port = prefs.int("${sp}port") ?: if (security == ConnectionSecurity.SSL_TLS) 993 else 143
            val user = prefs.string("${sp}realuserName") ?: prefs.string("${sp}userName") ?: email
            return ServerConfig(ServerProtocol.IMAP, host, port, security, user, auth(prefs.int("${sp}authMethod")))
        }

        /** El servidor SMTP de la primera identidad, o el predeterminado. */
        private fun outgoing(prefs: PrefsJs, identities: List<String>, email: String): ServerConfig? {
            val key = identities.firstNotNullOfOrNull { prefs.string("mail.identity.$it.smtpServer") }
                ?: prefs.string("mail.smtp.defaultserver")
                ?: return null
            val sp = "mail.smtpserver.$key."
            val host = prefs.string("${sp}hostname")?.lowercase() ?: return null
            val security = security(prefs.int("${sp}try_ssl"), ConnectionSecurity.NONE)
            val port = prefs.int("${sp}port") ?: if (security == ConnectionSecurity.SSL_TLS) 465 else 587
            val user = prefs.string("${sp}username") ?: email
            return ServerConfig(ServerProtocol.SMTP, host, port, security, user, auth(prefs.int("${sp}authMethod")))
        }

        /** Guarda [secrets] en la bóveda (SMTP, si falta, con la de IMAP); devuelve las cuentas con contraseña IMAP. */
        internal suspend fun keep(vault: SecretVault, secrets: Map<AccountId, ImportedSecrets>): Set<AccountId> {
            for ((id, s) in secrets) {
                s.imapPassword?.let { vault.put(SecretKey(id, SecretKey.Kind.IMAP_PASSWORD), it) }
                (s.smtpPassword ?: s.imapPassword)?.let { vault.put(SecretKey(id, SecretKey.Kind.SMTP_PASSWORD), it) }
            }
            return secrets.filterValues { it.imapPassword != null }.keys
        }

        /** Logins guardados por `imap://host` y `smtp://host` con el usuario de cada servidor. */
        internal fun match(accounts: List<Account>, logins: List<NssLogins.Login>): Map<AccountId, ImportedSecrets> =
            accounts.mapNotNull { a ->
                fun find(scheme: String, s: ServerConfig) = logins.firstOrNull {
                    it.hostname.equals("$scheme://${s.host}", ignoreCase = true) && it.username.equals(s.username, ignoreCase = true)
                }?.password ?: logins.firstOrNull { it.hostname.equals("$scheme://${s.host}", ignoreCase = true) }?.password
                val imap = find("imap", a.incoming)
                val smtp = find("smtp", a.outgoing)
                if (imap == null && smtp == null) null else a.id to ImportedSecrets(imap, smtp)
            }.toMap()
    }
}
