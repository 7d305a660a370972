package com.zaldera.mail.ui.wizard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.OAuthProviderId
import com.zaldera.mail.core.api.StepStatus
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountColor
import com.zaldera.mail.core.model.ConnectionSecurity
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBCheckbox
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBSegmented
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTextField
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.GoogleSignIn
import com.zaldera.mail.ui.common.GoogleSignInButton
import com.zaldera.mail.ui.common.googleOutcomeMessage
import com.zaldera.mail.ui.common.oauthErrorMessage
import com.zaldera.mail.ui.main.LocalMainState
import com.zaldera.mail.ui.main.markTextInput
import com.zaldera.mail.ui.reader.SystemActions
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.X1_switch_google
import com.zaldera.mail.ui.resources.X1_use_app_password
import com.zaldera.mail.ui.resources.b1_notify_open
import com.zaldera.mail.ui.resources.b1_welcome_add
import com.zaldera.mail.ui.resources.c3_flow_waiting
import com.zaldera.mail.ui.resources.done
import com.zaldera.mail.ui.resources.dx1_back
import com.zaldera.mail.ui.resources.dx1_file_password
import com.zaldera.mail.ui.resources.main_status_auth
import com.zaldera.mail.ui.resources.main_status_error
import com.zaldera.mail.ui.resources.ol1_import_outlook
import com.zaldera.mail.ui.resources.ol1_import_passwords
import com.zaldera.mail.ui.resources.settings_account_name
import com.zaldera.mail.ui.resources.settings_color
import com.zaldera.mail.ui.resources.settings_import_tb
import com.zaldera.mail.ui.resources.settings_offline
import com.zaldera.mail.ui.resources.settings_offline_all
import com.zaldera.mail.ui.resources.settings_offline_days
import com.zaldera.mail.ui.resources.settings_offline_months
import com.zaldera.mail.ui.resources.v1_wl_others
import com.zaldera.mail.ui.resources.v1_wl_privacy
import com.zaldera.mail.ui.resources.wz_add_another
import com.zaldera.mail.ui.resources.wz_already_added
import com.zaldera.mail.ui.resources.wz_consent
import com.zaldera.mail.ui.resources.wz_copy_link
import com.zaldera.mail.ui.resources.wz_detecting
import com.zaldera.mail.ui.resources.wz_dont_trust
import com.zaldera.mail.ui.resources.wz_email
import com.zaldera.mail.ui.resources.wz_email_invalid
import com.zaldera.mail.ui.resources.wz_enter_password
import com.zaldera.mail.ui.resources.wz_import_nothing
import com.zaldera.mail.ui.resources.wz_manual
import com.zaldera.mail.ui.resources.wz_next
import com.zaldera.mail.ui.resources.wz_oauth_google
import com.zaldera.mail.ui.resources.wz_oauth_microsoft
import com.zaldera.mail.ui.resources.wz_open_again
import com.zaldera.mail.ui.resources.wz_proton_bridge
import com.zaldera.mail.ui.resources.wz_remember_password
import com.zaldera.mail.ui.resources.wz_row_autoconfig
import com.zaldera.mail.ui.resources.wz_row_dns
import com.zaldera.mail.ui.resources.wz_row_guess
import com.zaldera.mail.ui.resources.wz_row_ispdb
import com.zaldera.mail.ui.resources.wz_row_known
import com.zaldera.mail.ui.resources.wz_save
import com.zaldera.mail.ui.resources.wz_save_empty
import com.zaldera.mail.ui.resources.wz_save_failed
import com.zaldera.mail.ui.resources.wz_save_rejected
import com.zaldera.mail.ui.resources.wz_save_vault_locked
import com.zaldera.mail.ui.resources.wz_security_none
import com.zaldera.mail.ui.resources.wz_server_settings
import com.zaldera.mail.ui.resources.wz_sign_in
import com.zaldera.mail.ui.resources.wz_sign_in_google
import com.zaldera.mail.ui.resources.wz_sign_in_microsoft
import com.zaldera.mail.ui.resources.wz_trust_cert
import com.zaldera.mail.ui.resources.wz_user_name
import com.zaldera.mail.ui.resources.wz_your_name
import com.zaldera.mail.ui.resources.x1_import_tb_passwords
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/** The wizard the main window opens by default ([com.zaldera.mail.ui.OneBMailApp]'s accountWizard). */
val defaultAccountWizard: @Composable (onDone: () -> Unit) -> Unit = { onDone -> AccountWizard(onDone) }

/**
 * Adds a mail account: address, server discovery, sign-in (password, app password or OAuth),
 * connection test and save; then name, colour and offline period. When the main window asked
 * for an import, the accounts of another mail client are imported instead.
 */
@Composable
fun AccountWizard(onClose: () -> Unit) {
    val main = LocalMainState.current
    if (main?.wizardImport == true) {
        ImportWizard(main.wizardImportSource, onClose)
        return
    }
    val services = LocalServices.current
    val scope = rememberCoroutineScope()
    val state = remember { WizardState(services, scope) }
    WizardShell(
        step = state.step,
        direction = state.direction,
        progress = state.stepNumber / 4f,
        title = stringResource(Res.string.b1_welcome_add),
        onClose = onClose,
        body = { step ->
            when (step) {
                WizardState.Step.EMAIL -> EmailStep(state)
                WizardState.Step.DETECT -> DetectStep(state)
                WizardState.Step.OAUTH -> OAuthStep(state)
                WizardState.Step.CONSENT -> ConsentStep(state)
                WizardState.Step.PASSWORD -> PasswordStep(state)
                WizardState.Step.MANUAL -> ManualStep(state)
                WizardState.Step.DONE -> DoneStep(state)
            }
        },
        foot = { step ->
            when (step) {
                WizardState.Step.EMAIL -> {
                    FootLink(stringResource(Res.string.wz_manual)) { state.manual() }
                    Spacer(Modifier.weight(1f))
                    OneBButton(stringResource(Res.string.wz_next), { state.startDiscovery() }, style = OneBButtonStyle.Primary,
                        enabled = state.emailValid && !state.alreadyAdded)
                }
                WizardState.Step.DETECT, WizardState.Step.CONSENT -> {
                    OneBButton(stringResource(Res.string.dx1_back), { state.back() })
                    Spacer(Modifier.weight(1f))
                }
                WizardState.Step.OAUTH -> {
                    OneBButton(stringResource(Res.string.dx1_back), { state.back() })
                    Spacer(Modifier.weight(1f))
                    FootLink(stringResource(Res.string.X1_use_app_password)) { state.useAppPassword() }
                }
                WizardState.Step.PASSWORD, WizardState.Step.MANUAL -> {
                    OneBButton(stringResource(Res.string.dx1_back), { state.back() })
                    Spacer(Modifier.width(16.dp))
                    if (step == WizardState.Step.PASSWORD) FootLink(stringResource(Res.string.wz_server_settings)) { state.manual() }
                    Spacer(Modifier.weight(1f))
                    if (state.testing) { Spinner(); Spacer(Modifier.width(12.dp)) }
                    OneBButton(stringResource(Res.string.wz_sign_in), { state.signIn() }, style = OneBButtonStyle.Primary, enabled = state.canSignIn)
                }
                WizardState.Step.DONE -> {
                    FootLink(stringResource(Res.string.wz_add_another)) { scope.launch { finishAndReset(state) } }
                    Spacer(Modifier.weight(1f))
                    OneBButton(stringResource(Res.string.done), { scope.launch { finishAndClose(state, onClose) } }, style = OneBButtonStyle.Primary)
                }
            }
        },
    )
}

@Composable
private fun ColumnScope.EmailStep(state: WizardState) {
    WizardTitle(stringResource(Res.string.b1_welcome_add))
    WizardLead(AnnotatedString(stringResource(Res.string.v1_wl_others)))
    val emailLabel = stringResource(Res.string.wz_email)
    FieldLabel(emailLabel)
    OneBTextField(
        state.email, { state.email = it },
        Modifier.fillMaxWidth().markTextInput(LocalMainState.current).onEnter { state.startDiscovery() }
            .semantics { contentDescription = emailLabel },
        placeholder = "name@example.com",
        leadingIcon = FluentIcons.mail,
    )
    Spacer(Modifier.height(6.dp))
    when {
        state.alreadyAdded -> Hint(stringResource(Res.string.wz_already_added))
        state.email.isNotBlank() && !state.emailValid -> Hint(stringResource(Res.string.wz_email_invalid))
    }
    Spacer(Modifier.height(14.dp))
    FieldLabel(stringResource(Res.string.wz_your_name))
    OneBTextField(state.name, { state.name = it }, Modifier.fillMaxWidth().markTextInput(LocalMainState.current))
    Spacer(Modifier.height(20.dp))
    Note(FluentIcons.shieldCheckmark, AnnotatedString(stringResource(Res.string.v1_wl_privacy)))
}

/** The discovery sources as they report in: running, found, or nothing there. */
@Composable
private fun ColumnScope.DetectStep(state: WizardState) {
    val c = OneBTheme.colors
    WizardTitle(state.email)
    WizardLead(AnnotatedString(stringResource(Res.string.wz_detecting)))
    for (row in WizardState.Row.entries) {
        val status = state.rows[row]
        Row(Modifier.fillMaxWidth().height(32.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(20.dp), contentAlignment = Alignment.Center) {
                when (status) {
                    StepStatus.RUNNING -> Spinner(16.dp)
                    StepStatus.FOUND -> OneBIcon(FluentIcons.checkmarkCircleFilled, null, size = 18.dp, tint = c.success)
                    StepStatus.NOT_FOUND, StepStatus.FAILED -> OneBIcon(FluentIcons.dismiss, null, size = 14.dp, tint = c.text3)
                    StepStatus.SKIPPED, null -> Box(Modifier.size(6.dp).background(c.text4, OneBShapes.pill))
                }
            }
            Spacer(Modifier.width(12.dp))
            OneBText(stringResource(rowLabel(row)), style = OneBTheme.typography.body, color = if (status == StepStatus.FOUND) c.text else c.text2)
        }
    }
}

private fun rowLabel(row: WizardState.Row): StringResource = when (row) {
    WizardState.Row.KNOWN -> Res.string.wz_row_known
    WizardState.Row.ISPDB -> Res.string.wz_row_ispdb
    WizardState.Row.AUTOCONFIG -> Res.string.wz_row_autoconfig
    WizardState.Row.DNS -> Res.string.wz_row_dns
    WizardState.Row.GUESS -> Res.string.wz_row_guess
}

@Composable
private fun ColumnScope.OAuthStep(state: WizardState) {
    val c = OneBTheme.colors
    val scope = rememberCoroutineScope()
    val google = state.oauthProvider == OAuthProviderId.GOOGLE
    WizardTitle(state.email)
    WizardLead(AnnotatedString(stringResource(if (google) Res.string.wz_oauth_google else Res.string.wz_oauth_microsoft)))
    if (google) {
        GoogleSignInButton(stringResource(Res.string.wz_sign_in_google), { state.startOAuth() }, enabled = !state.oauthWaiting)
    } else {
        OneBButton(stringResource(Res.string.wz_sign_in_microsoft), { state.startOAuth() }, style = OneBButtonStyle.Primary,
            icon = FluentIcons.globe, enabled = !state.oauthWaiting)
    }
    if (state.oauthWaiting) {
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Spinner()
            Spacer(Modifier.width(10.dp))
            OneBText(stringResource(Res.string.c3_flow_waiting), style = OneBTheme.typography.body, color = c.text2)
        }
        state.pendingAuthorizationUrl()?.let { url ->
            Spacer(Modifier.height(8.dp))
            FootLink(stringResource(Res.string.wz_open_again)) { scope.launch { SystemActions.browse(url) } }
        }
        if (google) GoogleBlockedOffer(onUseAppPassword = { state.useAppPassword() })
    }
    state.oauthError?.let { e ->
        Spacer(Modifier.height(12.dp))
        OneBText(oauthErrorMessage(e), style = OneBTheme.typography.body, color = c.danger)
    }
}

@Composable
private fun ColumnScope.ConsentStep(state: WizardState) {
    val scope = rememberCoroutineScope()
    WizardTitle(state.email)
    WizardLead(AnnotatedString(stringResource(Res.string.wz_consent)))
    state.consentUrl?.let { url ->
        OneBText(url, style = OneBTheme.typography.body, color = OneBTheme.colors.text)
        Spacer(Modifier.height(8.dp))
        Row {
            OneBButton(stringResource(Res.string.wz_copy_link), { SystemActions.copyToClipboard(url) }, icon = FluentIcons.copy)
            Spacer(Modifier.width(8.dp))
            OneBButton(stringResource(Res.string.b1_notify_open), { scope.launch { SystemActions.browse(url) } }, icon = FluentIcons.open)
        }
    }
}

@Composable
private fun ColumnScope.PasswordStep(state: WizardState) {
    val scope = rememberCoroutineScope()
    WizardTitle(state.email)
    if (state.googleAppPassword) {
        GoogleAppPasswordGuide(blocked = state.googleBlocked)
        Spacer(Modifier.height(14.dp))
    }
    if (state.isProtonBridge) {
        Note(FluentIcons.info, AnnotatedString(stringResource(Res.string.wz_proton_bridge)))
        FootLink("proton.me/mail/bridge") { scope.launch { openBridgePageFromPasswordStep() } }
        Spacer(Modifier.height(14.dp))
    }
    val passwordLabel = stringResource(Res.string.dx1_file_password)
    FieldLabel(passwordLabel)
    PasswordField(state.password, { state.password = it }, Modifier.semantics { contentDescription = passwordLabel }, onDone = { state.signIn() })
    if (state.googleAppPassword) GoogleAppPasswordFormat(state.password, Modifier.padding(top = 6.dp))
    Spacer(Modifier.height(10.dp))
    RememberPassword(state)
    if (state.googleBlocked && state.googleAvailable) {
        Spacer(Modifier.height(8.dp))
        FootLink(stringResource(Res.string.X1_switch_google)) { state.retryGoogle() }
    }
    SignInProblems(state)
}

@Composable
private fun RememberPassword(state: WizardState) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OneBCheckbox(state.savePassword, { state.savePassword = it })
        Spacer(Modifier.width(8.dp))
        OneBText(stringResource(Res.string.wz_remember_password), style = OneBTheme.typography.body, color = OneBTheme.colors.text)
    }
}

/** The connection test's outcome: a certificate to trust, or what went wrong and where. */
@Composable
private fun SignInProblems(state: WizardState) {
    val c = OneBTheme.colors
    state.certificate?.let { cert ->
        Spacer(Modifier.height(14.dp))
        Column(Modifier.fillMaxWidth().background(c.warningTint, OneBShapes.xl).padding(14.dp)) {
            OneBText("${cert.host}:${cert.port}", style = OneBTheme.typography.bodyStrong, color = c.text)
            OneBText(cert.subject, style = OneBTheme.typography.caption, color = c.text2)
            OneBText(cert.sha256Fingerprint, style = OneBTheme.typography.mono, color = c.text2)
            Spacer(Modifier.height(10.dp))
            Row {
                OneBButton(stringResource(Res.string.wz_trust_cert), { state.trustCertificate() }, style = OneBButtonStyle.Primary, icon = FluentIcons.shieldCheckmark)
                Spacer(Modifier.width(8.dp))
                OneBButton(stringResource(Res.string.wz_dont_trust), { state.dismissCertificate() })
            }
        }
    }
    val error = state.error
    if (error != null) {
        Spacer(Modifier.height(12.dp))
        val side = state.errorSide?.name.orEmpty()
        val text = (if (state.googleAppPassword) googleAppPasswordError(error) else null)
            ?: (stringResource(if (error is com.zaldera.mail.core.api.MailError.Authentication) Res.string.main_status_auth else Res.string.main_status_error) +
                (if (side.isNotEmpty()) " ($side)" else ""))
        OneBText(text, style = OneBTheme.typography.body, color = c.danger)
    }
    state.saveError?.let {
        Spacer(Modifier.height(8.dp))
        OneBText(it, style = OneBTheme.typography.body, color = c.danger)
    }
}

private val SECURITY = listOf(ConnectionSecurity.SSL_TLS, ConnectionSecurity.STARTTLS, ConnectionSecurity.NONE)
// The protocol names; "None" comes from the strings.
private val SECURITY_LABELS = listOf("SSL/TLS", "STARTTLS")

@Composable
private fun ColumnScope.ManualStep(state: WizardState) {
    val main = LocalMainState.current
    WizardTitle(state.email.ifBlank { stringResource(Res.string.wz_server_settings) })
    FieldLabel(stringResource(Res.string.wz_email))
    OneBTextField(state.email, { state.email = it }, Modifier.fillMaxWidth().markTextInput(main))
    Spacer(Modifier.height(10.dp))
    FieldLabel("IMAP")
    ServerRow(state.imapHost, { state.imapHost = it }, state.imapPort, { state.imapPort = it }, state.imapSecurity) { state.imapSecurity = it }
    Spacer(Modifier.height(10.dp))
    FieldLabel("SMTP")
    ServerRow(state.smtpHost, { state.smtpHost = it }, state.smtpPort, { state.smtpPort = it }, state.smtpSecurity) { state.smtpSecurity = it }
    Spacer(Modifier.height(10.dp))
    FieldLabel(stringResource(Res.string.wz_user_name))
    OneBTextField(state.username, { state.username = it }, Modifier.fillMaxWidth().markTextInput(main), placeholder = state.email)
    Spacer(Modifier.height(10.dp))
    FieldLabel(stringResource(Res.string.dx1_file_password))
    PasswordField(state.password, { state.password = it }, onDone = { state.signIn() })
    Spacer(Modifier.height(10.dp))
    RememberPassword(state)
    SignInProblems(state)
}

@Composable
private fun ServerRow(
    host: String, onHost: (String) -> Unit,
    port: String, onPort: (String) -> Unit,
    security: ConnectionSecurity, onSecurity: (ConnectionSecurity) -> Unit,
) {
    val main = LocalMainState.current
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OneBTextField(host, onHost, Modifier.weight(1f).markTextInput(main))
        OneBTextField(port, { p -> onPort(p.filter(Char::isDigit).take(5)) }, Modifier.width(80.dp).markTextInput(main))
    }
    Spacer(Modifier.height(6.dp))
    OneBSegmented(SECURITY_LABELS + stringResource(Res.string.wz_security_none), SECURITY.indexOf(security), { onSecurity(SECURITY[it]) })
}

private val OFFLINE = listOf(30, 90, 365, null)

/** Saved: the account's name, colour and how much mail stays offline. */
@Composable
private fun ColumnScope.DoneStep(state: WizardState) {
    val c = OneBTheme.colors
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        SuccessIcon()
        WizardTitle(state.account?.email ?: state.email)
    }
    FieldLabel(stringResource(Res.string.settings_account_name))
    OneBTextField(state.accountName, { state.accountName = it }, Modifier.fillMaxWidth().markTextInput(LocalMainState.current))
    Spacer(Modifier.height(14.dp))
    FieldLabel(stringResource(Res.string.settings_color))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (color in AccountColor.entries) {
            val src = rememberSource()
            Box(
                Modifier.size(28.dp)
                    .background(if (state.color == color) c.strokeStrong else androidx.compose.ui.graphics.Color.Transparent, OneBShapes.pill)
                    .fluentClickable(src) { state.color = color }
                    .semantics { contentDescription = color.name },
                contentAlignment = Alignment.Center,
            ) { Box(Modifier.size(20.dp).background(c.account(color.ordinal), OneBShapes.pill)) }
        }
    }
    Spacer(Modifier.height(14.dp))
    FieldLabel(stringResource(Res.string.settings_offline))
    val labels = OFFLINE.map { d ->
        when (d) {
            null -> stringResource(Res.string.settings_offline_all)
            365 -> pluralStringResource(Res.plurals.settings_offline_months, 12, 12)
            else -> pluralStringResource(Res.plurals.settings_offline_days, d, d)
        }
    }
    OneBSegmented(labels, OFFLINE.indexOf(state.offlineDays).coerceAtLeast(0), { state.offlineDays = OFFLINE[it] })
}

/** Imports the accounts of another mail client, then helps finish the ones left without a password. */
@Composable
private fun ImportWizard(source: ImportSource, onClose: () -> Unit) {
    val services = LocalServices.current
    val scope = rememberCoroutineScope()
    val state = remember(source) { ImportState(services, source) }
    LaunchedEffect(state) { state.read() }
    val title = stringResource(if (source == ImportSource.OUTLOOK) Res.string.ol1_import_outlook else Res.string.settings_import_tb)
    WizardShell(
        step = state.phase,
        direction = 1,
        progress = when (state.phase) {
            ImportState.Phase.READING -> 0.25f
            ImportState.Phase.PLAN, ImportState.Phase.NOTHING -> 0.5f
            ImportState.Phase.IMPORTING -> 0.75f
            ImportState.Phase.RESULT -> 1f
        },
        title = title,
        onClose = onClose,
        body = { phase ->
            WizardTitle(title)
            when (phase) {
                ImportState.Phase.READING, ImportState.Phase.IMPORTING -> Spinner()
                ImportState.Phase.NOTHING -> Hint(state.error ?: stringResource(Res.string.wz_import_nothing))
                ImportState.Phase.PLAN -> ImportPlanBody(state)
                ImportState.Phase.RESULT -> ImportResultBody(state)
            }
        },
        foot = { phase ->
            Spacer(Modifier.weight(1f))
            when (phase) {
                ImportState.Phase.PLAN -> OneBButton(title, { scope.launch { state.import() } }, style = OneBButtonStyle.Primary)
                ImportState.Phase.RESULT, ImportState.Phase.NOTHING ->
                    OneBButton(stringResource(Res.string.done), onClose, style = OneBButtonStyle.Primary)
                else -> Unit
            }
        },
    )
}

@Composable
private fun ColumnScope.ImportPlanBody(state: ImportState) {
    val c = OneBTheme.colors
    val plan = state.plan ?: return
    for (a in plan.accounts) AccountLine(a) {}
    if (plan.skipped.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        for (s in plan.skipped) Hint(s)
    }
    Spacer(Modifier.height(14.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        OneBCheckbox(state.includePasswords, { state.includePasswords = it })
        Spacer(Modifier.width(8.dp))
        val label = if (state.source == ImportSource.OUTLOOK) Res.string.ol1_import_passwords else Res.string.x1_import_tb_passwords
        OneBText(stringResource(label), style = OneBTheme.typography.body, color = c.text)
    }
    state.error?.let { Spacer(Modifier.height(8.dp)); OneBText(it, style = OneBTheme.typography.body, color = c.danger) }
}

/** The imported accounts; those without a working password get a sign-in or a password field. */
@Composable
private fun ColumnScope.ImportResultBody(state: ImportState) {
    val result = state.result ?: return
    val services = LocalServices.current
    for (id in result.imported) {
        val account = state.account(id) ?: continue
        val missing = id in state.needPassword || id in result.needsSignIn
        AccountLine(account) {
            if (missing) {
                if (GoogleSignIn.isGoogle(account) && GoogleSignIn.available(services) && id !in state.needPassword) {
                    GoogleRow(state, account)
                } else {
                    PasswordRow(state, account)
                }
            } else {
                OneBIcon(FluentIcons.checkmarkCircleFilled, null, size = 18.dp, tint = OneBTheme.colors.success)
            }
        }
    }
    for (s in result.alreadyPresent) Hint(s)
}

@Composable
private fun AccountLine(a: Account, trailing: @Composable RowScope.() -> Unit) {
    val c = OneBTheme.colors
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            OneBText(a.displayName, style = OneBTheme.typography.bodyStrong, color = c.text, maxLines = 1)
            OneBText(a.email, style = OneBTheme.typography.caption, color = c.text3, maxLines = 1)
        }
        trailing()
    }
}

@Composable
private fun GoogleRow(state: ImportState, account: Account) {
    val services = LocalServices.current
    val scope = rememberCoroutineScope()
    val outcome = remember { mutableStateOf<GoogleSignIn.Outcome?>(null) }
    val busy = remember { mutableStateOf(false) }
    Column(horizontalAlignment = Alignment.End) {
        if (outcome.value == GoogleSignIn.Outcome.Ok) {
            OneBIcon(FluentIcons.checkmarkCircleFilled, null, size = 18.dp, tint = OneBTheme.colors.success)
        } else {
            GoogleSignInButton(stringResource(Res.string.wz_sign_in_google), {
                busy.value = true
                scope.launch { GoogleRowSignInAction(services, state, account, outcome, busy).run() }
            }, enabled = !busy.value)
            FootLink(stringResource(Res.string.X1_use_app_password)) {
                scope.launch { GoogleRowAppPasswordAction(state, account) {}.run() }
            }
            outcome.value?.let { o -> googleOutcomeMessage(o, account)?.let { Hint(it) } }
        }
    }
}

@Composable
private fun PasswordRow(state: ImportState, account: Account) {
    val scope = rememberCoroutineScope()
    val open = remember { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }
    val sameDomain = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val outcome = remember { mutableStateOf<ImportState.SaveOutcome?>(null) }
    Column(Modifier.width(260.dp), horizontalAlignment = Alignment.End) {
        if (outcome.value == ImportState.SaveOutcome.OK && !open.value) {
            OneBIcon(FluentIcons.checkmarkCircleFilled, null, size = 18.dp, tint = OneBTheme.colors.success)
        } else if (!open.value) {
            OneBButton(stringResource(Res.string.wz_enter_password), { open.value = true }, icon = FluentIcons.key)
        } else {
            PasswordField(password.value, { password.value = it })
            Row(verticalAlignment = Alignment.CenterVertically) {
                OneBCheckbox(sameDomain.value, { sameDomain.value = it })
                Spacer(Modifier.width(6.dp))
                Hint("@" + account.email.substringAfter('@'))
                Spacer(Modifier.weight(1f))
                OneBButton(stringResource(Res.string.wz_save), {
                    busy.value = true
                    scope.launch { ResultRowSaveAction(state, account.id.value, password, sameDomain, busy, outcome, open).run() }
                }, style = OneBButtonStyle.Primary, enabled = !busy.value && password.value.isNotBlank())
            }
            outcome.value?.let { SAVE_OUTCOME_TEXTS[it] }?.let { Hint(stringResource(it)) }
        }
    }
}

/** What a password that was not saved says; OK says nothing. */
private val SAVE_OUTCOME_TEXTS = mapOf(
    ImportState.SaveOutcome.EMPTY to Res.string.wz_save_empty,
    ImportState.SaveOutcome.REJECTED to Res.string.wz_save_rejected,
    ImportState.SaveOutcome.VAULT_LOCKED to Res.string.wz_save_vault_locked,
    ImportState.SaveOutcome.FAILED to Res.string.wz_save_failed,
)
