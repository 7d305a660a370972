package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.accounts.AppPasswords
import com.zaldera.mail.core.api.AccountSyncStatus
import com.zaldera.mail.core.api.ConnectionTestResult
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.OAuthProviderId
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.SecretKey
import com.zaldera.mail.designsystem.OneBAlertDialog
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBTone
import com.zaldera.mail.designsystem.dialogAction
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.common.GoogleSignIn
import com.zaldera.mail.ui.common.GoogleSignInButton
import com.zaldera.mail.ui.common.googleOutcomeMessage
import com.zaldera.mail.ui.common.oauthErrorMessage
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.X1_switch_google
import com.zaldera.mail.ui.resources.b1_notify_auth
import com.zaldera.mail.ui.resources.main_status_auth
import com.zaldera.mail.ui.resources.main_status_error
import com.zaldera.mail.ui.resources.rd_cancel
import com.zaldera.mail.ui.resources.settings_reauth
import com.zaldera.mail.ui.resources.settings_remove_account
import com.zaldera.mail.ui.resources.x1_notify_many_text
import com.zaldera.mail.ui.resources.x1_notify_many_title
import com.zaldera.mail.ui.wizard.GoogleAppPasswordFormat
import com.zaldera.mail.ui.wizard.GoogleAppPasswordGuide
import com.zaldera.mail.ui.wizard.PasswordField
import com.zaldera.mail.ui.wizard.Spinner
import com.zaldera.mail.ui.wizard.googleAppPasswordError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Shows the dialog for [MainState.accountPrompt]: sign in again (password or OAuth), confirm the
 * removal of an account, or the list of accounts that need a sign-in.
 */
@Composable
fun AccountPromptHost(state: MainState, services: MailServices) {
    val prompt = state.accountPrompt ?: return
    val accounts by services.accounts.accounts.collectAsState()
    // A prompt for an account that is gone closes itself.
    val account = accounts.firstOrNull { it.id == prompt.accountId }
    if (account == null) {
        LaunchedEffect(prompt) { state.accountPrompt = null }
        return
    }
    val close = { if (state.accountPrompt == prompt) state.accountPrompt = null }
    when (prompt) {
        is AccountPrompt.Reauth -> ReauthDialog(account, prompt.autoStart, services, close)
        is AccountPrompt.Remove -> RemoveDialog(account, services, close)
        is AccountPrompt.Fix -> FixDialog(accounts.filter { it.id in prompt.ids }, state, services, close)
    }
}

@Composable
private fun ReauthDialog(account: Account, autoStart: Boolean, services: MailServices, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val google = GoogleSignIn.isGoogle(account)
    val oauth = account.incoming.auth == AuthMethod.OAUTH2
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<MailError?>(null) }
    var googleOutcome by remember { mutableStateOf<GoogleSignIn.Outcome?>(null) }

    fun signInWithGoogle() {
        busy = true; error = null; googleOutcome = null
        scope.launch {
            val r = GoogleSignIn.signIn(services, account)
            busy = false
            if (r == GoogleSignIn.Outcome.Ok) {
                runCatching { services.sync.syncNow(account.id) }
                onDone()
            } else googleOutcome = r
        }
    }

    fun signInWithMicrosoft() {
        busy = true; error = null
        scope.launch {
            try {
                services.auth.store(account.id, services.auth.authorize(OAuthProviderId.MICROSOFT, account.email))
                runCatching { services.sync.syncNow(account.id) }
                onDone()
            } catch (e: MailException) {
                error = e.error
            } finally {
                busy = false
            }
        }
    }

    fun savePassword() {
        val secret = AppPasswords.clean(password, account.incoming.auth)
        if (secret.isEmpty()) return
        busy = true; error = null
        scope.launch {
            try {
                val r = services.accountSetup.test(account.incoming, account.outgoing, secret)
                val failed = listOf(r.incoming, r.outgoing).filterIsInstance<ConnectionTestResult.SideResult.Failed>().firstOrNull()
                if (failed != null) {
                    error = failed.error
                } else {
                    services.vault.put(SecretKey(account.id, SecretKey.Kind.IMAP_PASSWORD), secret)
                    services.vault.put(SecretKey(account.id, SecretKey.Kind.SMTP_PASSWORD), secret)
                    password = ""
                    runCatching { services.sync.syncNow(account.id) }
                    onDone()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: MailException) {
                error = e.error
            } catch (e: Exception) {
                error = MailError.Unknown(account.id, e.message ?: e.javaClass.simpleName)
            } finally {
                busy = false
            }
        }
    }

    // Asked for from a notification: the OAuth sign-in opens at once.
    LaunchedEffect(account.id) {
        if (autoStart && oauth) {
            if (google) signInWithGoogle() else signInWithMicrosoft()
        }
    }

    OneBAlertDialog(
        onDismiss = onDone,
        title = stringResource(Res.string.b1_notify_auth, account.email),
        tone = OneBTone.Warning,
        icon = FluentIcons.key,
        wide = google && !oauth,
        actions = {
            if (busy) Spinner()
            Spacer(Modifier.weight(1f))
            OneBButton(stringResource(Res.string.rd_cancel), onDone, Modifier.dialogAction())
            if (!oauth) {
                OneBButton(
                    stringResource(Res.string.settings_reauth), { savePassword() }, Modifier.dialogAction(),
                    style = OneBButtonStyle.Primary, enabled = !busy && password.isNotBlank(),
                )
            }
        },
    ) {
        val c = OneBTheme.colors
        if (oauth && google) {
            GoogleSignInButton(stringResource(Res.string.settings_reauth), { signInWithGoogle() }, enabled = !busy)
        } else if (oauth) {
            OneBButton(
                stringResource(Res.string.settings_reauth), { signInWithMicrosoft() },
                style = OneBButtonStyle.Primary, icon = FluentIcons.globe, enabled = !busy,
            )
        } else {
            if (google) {
                GoogleAppPasswordGuide(blocked = false, compact = true)
                Spacer(Modifier.height(12.dp))
            }
            PasswordField(password, { password = it; error = null }, onDone = { savePassword() })
            if (google) {
                GoogleAppPasswordFormat(password, Modifier.padding(top = 6.dp))
                if (GoogleSignIn.available(services)) {
                    Spacer(Modifier.height(12.dp))
                    OneBButton(
                        stringResource(Res.string.X1_switch_google), { signInWithGoogle() },
                        style = OneBButtonStyle.Subtle, icon = FluentIcons.globe, enabled = !busy,
                    )
                }
            }
        }
        val message = googleOutcome?.let { googleOutcomeMessage(it, account) }
            ?: error?.let { e ->
                when {
                    oauth -> oauthErrorMessage(e)
                    google -> googleAppPasswordError(e) ?: errorText(e)
                    else -> errorText(e)
                }
            }
        if (message != null) {
            Spacer(Modifier.height(10.dp))
            OneBText(message, style = OneBTheme.typography.body, color = c.danger)
        }
    }
}

/** A sign-in failure reads "Sign-in needed"; any other failure "Sync problem"; each with its detail. */
@Composable
private fun errorText(e: MailError): String {
    val head = stringResource(if (e is MailError.Authentication) Res.string.main_status_auth else Res.string.main_status_error)
    val detail = when (e) {
        is MailError.Authentication -> e.detail
        is MailError.Network -> e.detail
        is MailError.Server -> e.detail
        is MailError.Unknown -> e.detail
        is MailError.Certificate -> e.host
        else -> ""
    }
    return if (detail.isBlank()) head else "$head: $detail"
}

@Composable
private fun RemoveDialog(account: Account, services: MailServices, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val label = stringResource(Res.string.settings_remove_account)
    OneBAlertDialog(
        onDismiss = onDone,
        title = label,
        tone = OneBTone.Error,
        icon = FluentIcons.delete,
        actions = {
            Spacer(Modifier.weight(1f))
            OneBButton(stringResource(Res.string.rd_cancel), onDone, Modifier.dialogAction())
            OneBButton(
                label,
                {
                    // NonCancellable: removing the account closes this dialog and cancels its scope,
                    // and the store's removal and the secrets must still go.
                    scope.launch {
                        withContext(NonCancellable) {
                            // Sign-out reads the stored token, so it comes first; its failure stops nothing.
                            if (account.incoming.auth == AuthMethod.OAUTH2) runCatching { services.auth.signOut(account.id) }
                            services.accounts.remove(account.id)
                            // The account's passwords go with it.
                            runCatching { services.vault.removeAll(account.id) }
                        }
                        onDone()
                    }
                },
                Modifier.dialogAction(),
                style = OneBButtonStyle.Danger,
            )
        },
    ) {
        OneBText(account.displayName, style = OneBTheme.typography.bodyStrong, color = OneBTheme.colors.text)
        OneBText(account.email, style = OneBTheme.typography.body, color = OneBTheme.colors.text2)
    }
}

/** Several accounts need a sign-in: one row each, whose button opens that account's prompt. */
@Composable
private fun FixDialog(accounts: List<Account>, state: MainState, services: MailServices, onDone: () -> Unit) {
    val status by services.sync.status.collectAsState()
    OneBAlertDialog(
        onDismiss = onDone,
        title = pluralStringResource(Res.plurals.x1_notify_many_title, accounts.size, accounts.size),
        tone = OneBTone.Warning,
        icon = FluentIcons.key,
        actions = {
            Spacer(Modifier.weight(1f))
            OneBButton(stringResource(Res.string.rd_cancel), onDone, Modifier.dialogAction())
        },
    ) {
        val c = OneBTheme.colors
        OneBText(stringResource(Res.string.x1_notify_many_text), style = OneBTheme.typography.body, color = c.text2)
        Spacer(Modifier.height(12.dp))
        for (a in accounts) {
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    OneBText(a.displayName, style = OneBTheme.typography.bodyStrong, color = c.text, maxLines = 1)
                    OneBText(a.email, style = OneBTheme.typography.caption, color = c.text3, maxLines = 1)
                }
                val done = status[a.id] != null && status[a.id] != AccountSyncStatus.AuthRequired &&
                    status[a.id] !is AccountSyncStatus.Error
                OneBButton(
                    stringResource(Res.string.settings_reauth),
                    { state.accountPrompt = AccountPrompt.Reauth(a.id) },
                    style = if (done) OneBButtonStyle.Subtle else OneBButtonStyle.Primary,
                )
            }
        }
    }
}
