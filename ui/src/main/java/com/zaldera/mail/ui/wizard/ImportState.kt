package com.zaldera.mail.ui.wizard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue

import com.zaldera.mail.core.accounts.AppPasswords
import com.zaldera.mail.core.api.ConnectionTestResult
import com.zaldera.mail.core.api.ImportPlan
import com.zaldera.mail.core.api.ImportResult
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.ThunderbirdImporter
import com.zaldera.mail.core.api.ThunderbirdProfile
import com.zaldera.mail.core.api.VaultState
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.SecretKey

import com.zaldera.mail.ui.LocalServices

import java.util.concurrent.CancellationException

/**
 * Whether Outlook is detected. False when there's no `outlookImporter`, nothing is detected,
 * or detection fails.
 */
@Composable
fun rememberOutlookAvailable(): Boolean {
    val services = LocalServices.current
    // Starts false and reruns detection whenever services changes, so the UI never waits on
    // detection.
    val present by produceState(false, services) {
        value = try {
            services.outlookImporter?.detect()?.any ?: false
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
    }
    return present
}

/**
 * The import side of the wizard: reads the [source] client's default profile into a plan, imports
 * it, and then lets the user finish the accounts that still lack a password or a sign-in.
 */
@Stable
class ImportState(
    private val services: MailServices,
    val source: ImportSource,
) {
    enum class Phase { READING, PLAN, IMPORTING, RESULT, NOTHING }

    /** How saving a typed password for an imported account ended. */
    enum class SaveOutcome { OK, EMPTY, REJECTED, VAULT_LOCKED, FAILED }

    var phase by mutableStateOf(Phase.READING)
        private set
    var plan by mutableStateOf<ImportPlan?>(null)
        private set
    var result by mutableStateOf<ImportResult?>(null)
        private set
    var includePasswords by mutableStateOf(true)
    /** Why reading or importing failed, if it did. */
    var error by mutableStateOf<String?>(null)
        private set
    /** Imported accounts that still need a password typed in. */
    var needPassword by mutableStateOf<Set<AccountId>>(emptySet())
        private set

    private var profile: ThunderbirdProfile? = null

    private val importer: ThunderbirdImporter?
        get() = if (source == ImportSource.OUTLOOK) services.outlookImporter else services.importer

    /** Finds the profile (the default one, else the first) and reads its plan. */
    suspend fun read() {
        phase = Phase.READING; error = null
        val imp = importer ?: run { phase = Phase.NOTHING; return }
        try {
            val found = imp.findProfiles()
            val p = found.firstOrNull { it.isDefault } ?: found.firstOrNull()
            if (p == null) { phase = Phase.NOTHING; return }
            profile = p
            val read = imp.readProfile(p)
            plan = read
            phase = if (read.accounts.isEmpty()) Phase.NOTHING else Phase.PLAN
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            error = e.message ?: e.javaClass.simpleName
            phase = Phase.NOTHING
        }
    }

    /** Imports the plan's accounts, with their passwords when [includePasswords] is set. */
    suspend fun import() {
        val imp = importer ?: return
        val p = profile ?: return
        val pl = plan ?: return
        phase = Phase.IMPORTING; error = null
        try {
            val r = imp.import(p, pl, includePasswords)
            result = r
            needPassword = r.needPassword
            phase = Phase.RESULT
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            error = e.message ?: e.javaClass.simpleName
            phase = Phase.PLAN
        }
    }

    /** The imported account as it stands now. */
    fun account(id: AccountId): Account? = services.accounts.account(id)

    /** A Google account that can't sign in with Google: it takes an app password instead. */
    suspend fun switchToAppPassword(id: AccountId) {
        val a = account(id) ?: return
        services.accounts.update(
            a.copy(
                incoming = a.incoming.copy(auth = AuthMethod.APP_PASSWORD),
                outgoing = a.outgoing.copy(auth = AuthMethod.APP_PASSWORD),
            ),
        )
        needPassword = needPassword + id
    }

    /**
     * Tests [typed] against the account's servers and stores it. With [sameDomain] the other
     * imported accounts of that domain still lacking a password get it too.
     */
    suspend fun savePassword(id: String, typed: String, sameDomain: Boolean): SaveOutcome {
        val a = account(AccountId(id)) ?: return SaveOutcome.FAILED
        val secret = AppPasswords.clean(typed, a.incoming.auth)
        if (secret.isEmpty()) return SaveOutcome.EMPTY
        if (services.vault.state.value != VaultState.UNLOCKED) return SaveOutcome.VAULT_LOCKED
        return try {
            val r = services.accountSetup.test(a.incoming, a.outgoing, secret)
            if (r.incoming is ConnectionTestResult.SideResult.Failed) return SaveOutcome.REJECTED
            val domain = a.email.substringAfter('@').lowercase()
            val targets = if (sameDomain) {
                needPassword.mapNotNull { account(it) }.filter { it.email.substringAfter('@').lowercase() == domain } + a
            } else listOf(a)
            for (t in targets.distinctBy { it.id }) {
                services.vault.put(SecretKey(t.id, SecretKey.Kind.IMAP_PASSWORD), secret)
                services.vault.put(SecretKey(t.id, SecretKey.Kind.SMTP_PASSWORD), secret)
                needPassword = needPassword - t.id
            }
            runCatching { services.sync.syncNow(a.id) }.exceptionOrNull()?.let { if (it is kotlinx.coroutines.CancellationException) throw it }
            SaveOutcome.OK
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SaveOutcome.FAILED
        }
    }
}
