package com.zaldera.mail.ui.wizard

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zaldera.mail.core.accounts.AppPasswords
import com.zaldera.mail.core.accounts.JsonAccountRepository
import com.zaldera.mail.core.api.AuthFailureReason
import com.zaldera.mail.core.api.ConnectionTestResult
import com.zaldera.mail.core.api.DiscoveredConfig
import com.zaldera.mail.core.api.DiscoverySource
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.OAuthGrant
import com.zaldera.mail.core.api.OAuthProviderId
import com.zaldera.mail.core.api.StepStatus
import com.zaldera.mail.core.api.VaultState
import com.zaldera.mail.core.discovery.Providers
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountColor
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ConnectionSecurity
import com.zaldera.mail.core.model.Identity
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.core.model.SecretKey
import com.zaldera.mail.core.model.ServerConfig
import com.zaldera.mail.core.model.ServerProtocol
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * State and logic of the add-account wizard: address, server discovery, sign-in
 * (password, app password or OAuth), connection test and save. When discovery
 * finds nothing, the wizard falls back to manual setup.
 */
@Stable
class WizardState(
    private val services: MailServices,
    private val scope: CoroutineScope,
) {

    enum class Step { EMAIL, DETECT, OAUTH, CONSENT, PASSWORD, MANUAL, DONE }

    /**
     * The discovery sources as stage-list rows; SRV and MX lookups share the DNS row.
     */
    enum class Row { KNOWN, ISPDB, AUTOCONFIG, DNS, GUESS }

    var step by mutableStateOf(Step.EMAIL)
        private set
    /**
     * 1 animates forward, -1 backward.
     */
    var direction by mutableStateOf(1)
        private set

    // ── Step 1 · email ─────────────────────────
    var email by mutableStateOf("")
    var name by mutableStateOf("")
    var password by mutableStateOf("")
    var savePassword by mutableStateOf(true)

    // ── Step 2 · detection stage list ──────────
    /**
     * Each row's best status so far, as ordered by [rank], so a later, weaker
     * report cannot overwrite a stronger one.
     */
    val rows: SnapshotStateMap<Row, StepStatus> = mutableStateMapOf()
    var config by mutableStateOf<DiscoveredConfig?>(null)
        private set
    var discoveryDone by mutableStateOf(false)
        private set

    // ── Manual fallback / submit ───────────────
    var imapHost by mutableStateOf("")
    var imapPort by mutableStateOf("993")
    var imapSecurity by mutableStateOf(ConnectionSecurity.SSL_TLS)
    var smtpHost by mutableStateOf("")
    var smtpPort by mutableStateOf("587")
    var smtpSecurity by mutableStateOf(ConnectionSecurity.STARTTLS)
    /** Blank = the user's full address. */
    var username by mutableStateOf("")

    var testing by mutableStateOf(false)
        private set
    var error by mutableStateOf<MailError?>(null)
        private set
    /** Which side failed, so the error can say "IMAP" or "SMTP" instead of guessing. */
    var errorSide by mutableStateOf<ServerProtocol?>(null)
        private set
    /**
     * An untrusted certificate reported by the last connection test, kept apart
     * from [error] because the user can choose to trust it.
     */
    var certificate by mutableStateOf<MailError.Certificate?>(null)
        private set

    // ── Step 3 · OAuth ─────────────────────────
    var oauthWaiting by mutableStateOf(false)
        private set
    var oauthError by mutableStateOf<MailError?>(null)
        private set
    var consentUrl by mutableStateOf<String?>(null)
        private set
    private var grant: OAuthGrant? = null

    // ── Done ───────────────────────────────────
    var account by mutableStateOf<Account?>(null)
        private set
    var accountName by mutableStateOf("")
    var color by mutableStateOf(AccountColor.BLUE)
    /** Days of mail kept for offline use. */
    var offlineDays by mutableStateOf<Int?>(90)
    /** Why saving the account failed, if it did. */
    var saveError by mutableStateOf<String?>(null)
        private set

    private var job: Job? = null

    /**
     * While set, [startOAuth] only shows the waiting state and does not start
     * the sign-in.
     */
    internal var shotHoldAt: Int? = null

    // ── Derived ────────────────────────────────

    val domain: String get() = email.substringAfter('@', "").lowercase()

    val emailValid: Boolean get() = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$").matches(email.trim())

    /** True when an account with this address already exists. */
    val alreadyAdded: Boolean
        get() = services.accounts.accounts.value.any { it.email.equals(email.trim(), true) }

    /**
     * `&&` binds tighter than `||`, so the authentication-error check is a third alternative on
     * its own, not a condition on the Gmail check.
     */
    val needsAppPassword: Boolean
        get() = config?.authMethods?.firstOrNull() == AuthMethod.APP_PASSWORD ||
            config?.provider == ProviderKind.GMAIL ||
            error is MailError.Authentication &&
                (error as MailError.Authentication).reason == AuthFailureReason.APP_PASSWORD_REQUIRED

    val microsoftAvailable: Boolean get() = OAuthProviderId.MICROSOFT in services.auth.providers

    /**
     * Discovery ran as Microsoft, or the address or servers are Microsoft's
     * (see [Providers.isMicrosoftAccount]).
     */
    val isMicrosoftAccount: Boolean
        get() =
            Providers.isMicrosoft(config?.provider)
                || Providers.isMicrosoftAccount(email.trim(), imapHost, smtpHost)

    /** Whether the account goes through Proton Bridge, judged by address and provider. */
    val isProtonBridge: Boolean
        get() = Providers.isProton(email, config?.provider)

    /** A network failure on a loopback host of a Bridge account: the Bridge is not running. */
    val protonBridgeDown: Boolean
        get() = isProtonBridge && error is MailError.Network &&
            Providers.isLoopback(if (errorSide == ServerProtocol.SMTP) smtpHost else imapHost)

    val googleAvailable: Boolean get() = OAuthProviderId.GOOGLE in services.auth.providers

    /**
     * True when an app password is needed and the account is a Google one.
     */
    val googleAppPassword: Boolean
        get() = needsAppPassword &&
            (config?.provider == ProviderKind.GMAIL || imapHost.equals("imap.gmail.com", true))

    /** What the password reads as in Google's app-password format — see [AppPasswords.googleFormat]. */
    val googleFormat: AppPasswords.GoogleFormat get() =
        if (googleAppPassword) AppPasswords.googleFormat(password) else AppPasswords.GoogleFormat.EMPTY

    /** The provider the OAuth step signs in with. */
    var oauthProvider by mutableStateOf(OAuthProviderId.MICROSOFT)
        private set

    /** Google refused the sign-in, so the account needs an app password instead. */
    var googleBlocked by mutableStateOf(false)
        private set

    val oauthAvailable: Boolean get() = oauthProvider in services.auth.providers

    /**
     * Sign-in, consent, password and manual setup all count as step 3 of the four-step indicator.
     */
    val stepNumber: Int get() = when (step) {
        Step.EMAIL -> 1; Step.DETECT -> 2
        Step.OAUTH, Step.CONSENT, Step.PASSWORD, Step.MANUAL -> 3
        Step.DONE -> 4
    }

    // ── Step transitions ───────────────────────

    /**
     * Sets the animation direction and the step it leads to together, so a
     * backward move animates backward.
     */
    private fun go(s: Step, dir: Int = 1) {
        direction = dir; step = s
    }

    /** Stops any OAuth attempt and switches to the password step. */
    fun useAppPassword() {
        job?.cancel()
        // Leaving OAuth for a password drops its grant, so sign-in uses the typed password.
        grant = null
        oauthWaiting = false
        oauthError = null
        googleBlocked = false
        go(Step.PASSWORD)
    }

    /**
     * Google refused the sign-in in the browser: remember it and switch to the
     * password step.
     */
    fun googleBlockedInBrowser() {
        job?.cancel(); oauthWaiting = false; oauthError = null
        googleBlocked = true
        go(Step.PASSWORD)
    }

    /** Offers Google sign-in once more, if this build supports it. */
    fun retryGoogle() {
        if (!googleAvailable) return
        googleBlocked = false
        error = null
        oauthProvider = OAuthProviderId.GOOGLE
        go(Step.OAUTH, dir = -1)
    }

    fun back() {
        // The flags are cleared here directly so the UI updates at once, without waiting for the
        // cancelled job's finally blocks.
        job?.cancel(); testing = false; oauthWaiting = false
        when (step) {
            Step.DETECT, Step.OAUTH, Step.CONSENT -> go(Step.EMAIL, dir = -1)
            Step.PASSWORD -> go(
                if (config?.provider == ProviderKind.GMAIL && googleAvailable && !googleBlocked)
                    Step.OAUTH else Step.EMAIL, dir = -1)
            Step.MANUAL -> go(if (config != null) Step.PASSWORD else Step.EMAIL, dir = -1)
            else -> {}
        }
    }

    /**
     * Starts discovery for the typed address. When nothing is found, manual
     * setup opens with guessed servers.
     */
    fun startDiscovery() {
        if (!emailValid || alreadyAdded) return
        email = email.trim()
        if (name.isBlank()) name = defaultName()
        // Clears the previous run's results so stale rows and config do not show during the new
        // discovery.
        if (config != null) { imapHost = ""; smtpHost = "" }
        rows.clear(); config = null; discoveryDone = false; error = null; grant = null
        go(Step.DETECT)

        // Only one background job runs; a new discovery cancels whatever was running before.
        job?.cancel()
        job = scope.launch {
            // A discovery that takes longer than 9 seconds yields null, exactly like finding
            // nothing, so the wizard falls through to manual setup.
            val found = withTimeoutOrNull(9_000) {
                services.discovery.discover(email) { s ->
                    val row = rowOf(s.source)
                    // A row keeps the strongest status reported so far; an unreported row counts
                    // as SKIPPED (rank 0), so any first report is stored. Equal ranks overwrite,
                    // and because SRV and MX share the DNS row, a FOUND from one survives a later
                    // NOT_FOUND from the other.
                    if (rank(s.status) >= rank(rows[row] ?: StepStatus.SKIPPED)) rows[row] = s.status
                }
            }
            config = found; discoveryDone = true
            if (found != null) applyConfig(found)

            // Linger just long enough to read the list.
            delay(650)

            when {
                found == null -> {
                    // Guessing only fills empty hosts, so servers entered in an earlier manual
                    // attempt are kept.
                    if (imapHost.isBlank()) guessServers()
                    go(Step.MANUAL)
                }
                // Gmail goes to Google OAuth only when this build offers it; otherwise it falls
                // through to the later branches.
                found.provider == ProviderKind.GMAIL && googleAvailable -> {
                    oauthProvider = OAuthProviderId.GOOGLE
                    go(Step.OAUTH)
                }
                found.authMethods.firstOrNull() == AuthMethod.OAUTH2 || isMicrosoftAccount -> {
                    oauthProvider = OAuthProviderId.MICROSOFT
                    go(Step.OAUTH)
                }
                else -> go(Step.PASSWORD)
            }
        }
    }

    private fun rank(s: StepStatus) = when (s) {
        StepStatus.FOUND -> 4; StepStatus.RUNNING -> 2
        StepStatus.NOT_FOUND, StepStatus.FAILED -> 1; StepStatus.SKIPPED -> 0
    }

    private fun rowOf(s: DiscoverySource): Row = when (s) {
        DiscoverySource.BUILT_IN -> Row.KNOWN
        DiscoverySource.ISPDB -> Row.ISPDB
        DiscoverySource.DOMAIN_AUTOCONFIG -> Row.AUTOCONFIG
        DiscoverySource.SRV,
        DiscoverySource.MX -> Row.DNS
        DiscoverySource.GUESS -> Row.GUESS
    }

    private fun applyConfig(c: DiscoveredConfig) {
        imapHost = c.incoming.host; imapPort = c.incoming.port.toString()
        imapSecurity = c.incoming.security
        smtpHost = c.outgoing.host; smtpPort = c.outgoing.port.toString()
        smtpSecurity = c.outgoing.security
        username = c.incoming.username.ifBlank { email }
    }

    /** Conventional imap./smtp. hosts on the address's domain with default ports. */
    private fun guessServers() {
        imapHost = "imap.$domain"; smtpHost = "smtp.$domain"
        imapPort = "993"; smtpPort = "587"
        imapSecurity = ConnectionSecurity.SSL_TLS
        smtpSecurity = ConnectionSecurity.STARTTLS
        username = email
    }

    /** "Enter manually" — guesses servers first if none are set yet. */
    fun manual() {
        if (imapHost.isBlank() && emailValid) guessServers()
        if (name.isBlank()) name = defaultName()
        go(Step.MANUAL)
    }

    /**
     * For example, "john.doe_smith" becomes "John Doe Smith".
     */
    private fun defaultName(): String = email.substringBefore('@').replace('.', ' ')
        .replace('_', ' ').split(' ').filter { it.isNotBlank() }
        .joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }

    // ── Sign-in ────────────────────────────────

    private fun method(): AuthMethod = when {
        // An existing grant outranks everything else, so servers after OAuth always use OAUTH2.
        grant != null -> AuthMethod.OAUTH2
        config?.provider == ProviderKind.GMAIL -> AuthMethod.APP_PASSWORD
        config?.authMethods?.firstOrNull() == AuthMethod.APP_PASSWORD || needsAppPassword ->
            AuthMethod.APP_PASSWORD
        else -> AuthMethod.PASSWORD
    }

    private fun servers(): Pair<ServerConfig, ServerConfig> {
        val m = method()
        val user = username.ifBlank { email }
        val imap = ServerConfig(ServerProtocol.IMAP, imapHost.trim(),
            imapPort.toIntOrNull() ?: 993, imapSecurity, user, m)
        val smtp = ServerConfig(ServerProtocol.SMTP, smtpHost.trim(),
            smtpPort.toIntOrNull() ?: 587, smtpSecurity, user, m)
        return imap to smtp
    }

    /** Microsoft accounts without a grant can always go on to OAuth; others need a
     *  password and both hosts. */
    val canSignIn: Boolean
        get() = (isMicrosoftAccount && grant == null && !testing) ||
            (AppPasswords.clean(password, method()).isNotEmpty() && imapHost.isNotBlank() &&
            smtpHost.isNotBlank() && !testing)

    fun signIn() {
        // Microsoft accounts without a grant are sent to OAuth instead, and the typed password is
        // discarded.
        if (isMicrosoftAccount && grant == null) {
            oauthProvider = OAuthProviderId.MICROSOFT
            password = ""; go(Step.OAUTH); return
        }
        if (!canSignIn) return
        job?.cancel()
        job = scope.launch { testAndSave(grant?.accessToken ?: password) }
    }

    /**
     * Tests the connection, and saves the account only if the test succeeds.
     */
    private suspend fun testAndSave(typed: String) {
        // An OAuth access token is passed through unchanged; typed passwords are normalised for
        // the chosen auth method first.
        val secret = if (grant != null) typed else AppPasswords.clean(typed, method())
        testing = true; error = null; errorSide = null; certificate = null
        try {
            val (inc, out) = servers()
            val r = services.accountSetup.test(inc, out, secret)
            if (!r.ok) {
                // IMAP is listed first, so when both sides fail the IMAP error and side are the
                // ones shown.
                val failed = listOf(ServerProtocol.IMAP to r.incoming, ServerProtocol.SMTP to r.outgoing)
                    .firstOrNull { it.second is ConnectionTestResult.SideResult.Failed }
                val err = (failed?.second as? ConnectionTestResult.SideResult.Failed)?.error
                errorSide = failed?.first
                // A certificate problem goes to [certificate] instead of [error], so the UI can
                // offer to trust it rather than only report it.
                if (err is MailError.Certificate) certificate = err else error = err
            } else save(secret)
        } catch (e: CancellationException) {
            throw e
        } catch (e: MailException) {
            error = e.error
        } catch (e: Exception) {
            error = MailError.Unknown(null, e.message.orEmpty())
        } finally {
            // Runs on success, failure and cancellation alike, so the sign-in button is re-enabled
            // in every case.
            testing = false
        }
    }

    /** Trusts the shown certificate, then tests again before saving. */
    fun trustCertificate() {
        val cert = certificate ?: return
        job = scope.launch {
            val ok = services.accountSetup.trustCertificate(cert.host, cert.port, cert.sha256Fingerprint)
            certificate = null
            if (ok) {
                // With a grant the retry uses its access token; otherwise it uses the raw typed
                // password, which testAndSave cleans again.
                testAndSave(grant?.accessToken ?: password)
            } else {
                // A refused trust becomes an ordinary error, so the trust prompt is not offered
                // again for this certificate.
                error = MailError.Certificate(null, cert.host, cert.port, cert.sha256Fingerprint, cert.subject)
            }
        }
    }

    fun dismissCertificate() { certificate = null }

    // ── OAuth ──────────────────────────────────

    fun startOAuth() {
        // The hold shows the waiting state without starting a job or contacting the provider.
        if (shotHoldAt != null) {
            oauthWaiting = true
            return
        }
        // Without a client ID for this provider there is nothing to open.
        if (!oauthAvailable) {
            // Nothing is launched in this case; any previous job keeps running.
            oauthError = MailError.Authentication(null, "no client id", reason = AuthFailureReason.OAUTH_REQUIRED)
            return
        }
        job?.cancel(); oauthError = null; oauthWaiting = true
        job = scope.launch {
            try {
                val g = services.auth.authorize(oauthProvider, email)
                grant = g
                if (name.isBlank()) name = defaultName()
                // The user name comes from the grant, falling back to the typed address.
                val (inc, out) = servers()
                val m = AuthMethod.OAUTH2
                // The grant's address is preferred over the typed one as the login name.
                val user = g.email.ifBlank { email }
                val r = services.accountSetup.test(
                    inc.copy(username = user, auth = m), out.copy(username = user, auth = m), g.accessToken)
                if (!r.ok) {
                    // IMAP takes precedence; when incoming did not fail, the outgoing side is the
                    // one reported.
                    val failed = if (r.incoming is ConnectionTestResult.SideResult.Failed) r.incoming else r.outgoing
                    oauthError = (failed as ConnectionTestResult.SideResult.Failed).error
                } else save(null)
            } catch (e: MailException) {
                val err = e.error
                when {
                    // An administrator has to approve the app: show the consent URL.
                    err is MailError.AdminConsentRequired -> {
                        consentUrl = err.consentUrl; go(Step.CONSENT)
                    }

                    // Google blocked the sign-in: fall back to an app password.
                    oauthProvider == OAuthProviderId.GOOGLE && AppPasswords.googleSignInBlocked(err) -> {
                        // Dropping the grant makes [method] stop choosing OAUTH2 for the password
                        // step.
                        grant = null
                        googleBlocked = true
                        go(Step.PASSWORD)
                    }

                    else -> oauthError = err
                }
            } finally {
                oauthWaiting = false
            }
        }
    }

    /** The authorization URL of the sign-in in progress, if any. */
    fun pendingAuthorizationUrl(): String? = services.auth.pendingAuthorizationUrl()

    // ── Save ───────────────────────────────────

    private suspend fun save(secret: String?) {
        saveError = null
        // The id is created before storing credentials because the vault keys and the grant are
        // filed under it.
        val id = JsonAccountRepository.newAccountId()
        val (imap, smtp) = servers()
        val (inc, out) = if (grant != null) {
            val m = AuthMethod.OAUTH2; val user = grant!!.email.ifBlank { email }
            imap.copy(username = user, auth = m) to smtp.copy(username = user, auth = m)
        } else imap to smtp

        // Picks the first colour no account uses yet; when all are taken it cycles by account
        // count, e.g. 7 accounts and 5 colours give entry 2.
        color = AccountColor.entries.firstOrNull { c -> services.accounts.accounts.value.none { it.color == c } }
            ?: AccountColor.entries[services.accounts.accounts.value.size % AccountColor.entries.size]
        // Only these well-known providers get their display name; every other account is named
        // after its domain.
        accountName = config?.providerDisplayName?.takeIf { config?.provider in setOf(
            ProviderKind.GMAIL, ProviderKind.OUTLOOK_COM, ProviderKind.ICLOUD, ProviderKind.YAHOO) } ?: domain

        val provider = config?.provider ?: ProviderKind.GENERIC_IMAP
        val identity = Identity(JsonAccountRepository.newIdentityId(), id,
            name.ifBlank { email }, email, isDefault = true)
        val acc = Account(id, accountName, email, color, provider, inc, out, listOf(identity),
            order = services.accounts.accounts.value.size, offlineDays = offlineDays)

        try {
            // Credential first, then the account entry.
            when {
                // Credentials are stored before the account is added, so a storage failure leaves
                // no account behind.
                grant != null -> services.auth.store(id, grant!!)
                secret != null && savePassword -> {
                    // The password can only be stored while the vault is unlocked.
                    check(services.vault.state.value == VaultState.UNLOCKED) {
                        "vault ${services.vault.state.value}"
                    }
                    // The same secret is stored under both the IMAP and SMTP keys.
                    services.vault.put(SecretKey(id, SecretKey.Kind.IMAP_PASSWORD), secret)
                    services.vault.put(SecretKey(id, SecretKey.Kind.SMTP_PASSWORD), secret)
                }
            }
            services.accounts.add(acc)
            account = acc
            // The typed secret is no longer needed.
            password = ""
            go(Step.DONE)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Falls back to the exception's class name when it has no message, so [saveError] is
            // never an empty string.
            saveError = e.message ?: e.javaClass.simpleName
        }
    }

    /** Applies the name, colour and offline-days choices to the saved account. */
    suspend fun finish() {
        val acc = account ?: return
        // A blank name keeps the name the account was saved with.
        val updated = acc.copy(displayName = accountName.ifBlank { acc.displayName },
            color = color, offlineDays = offlineDays)
        // The repository is only written when a choice actually changed.
        if (updated != acc) services.accounts.update(updated)
        account = updated
    }

    /**
     * Back to EMAIL with the previous account's input cleared — the
     * `Add another account` exit.
     */
    fun reset() {
        job?.cancel()
        email = ""; name = ""; password = ""; config = null; grant = null
        account = null; error = null; certificate = null; oauthError = null; consentUrl = null
        googleBlocked = false
        // Clearing the hosts lets the next discovery or manual setup guess servers again.
        rows.clear(); imapHost = ""; smtpHost = ""
        go(Step.EMAIL, dir = -1)
    }
}
