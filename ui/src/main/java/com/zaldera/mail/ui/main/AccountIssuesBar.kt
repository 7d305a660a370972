package com.zaldera.mail.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zaldera.mail.core.api.AccountSyncStatus
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.designsystem.OneBMessageBar
import com.zaldera.mail.designsystem.OneBMessageBarButton
import com.zaldera.mail.designsystem.OneBMessageBarTone
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.b1_notify_auth
import com.zaldera.mail.ui.resources.main_close
import com.zaldera.mail.ui.resources.settings_reauth
import com.zaldera.mail.ui.resources.x1_notify_many_title
import com.zaldera.mail.ui.resources.x1_notify_signin_text
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * A warning bar over the panes while accounts can't sign in. "Sign in again" opens the prompt
 * for them; closing the bar hides it until the set of accounts changes.
 */
@Composable
fun AccountIssuesBar(state: MainState) {
    val services = LocalServices.current
    val accounts by services.accounts.accounts.collectAsState()
    val problems by services.sync.authProblems.collectAsState()
    val status by services.sync.status.collectAsState()
    val broken = accounts.filter { it.id in problems || status[it.id] == AccountSyncStatus.AuthRequired }
    val ids = broken.map { it.id }
    // Dismissed for exactly this set; a new account with a problem shows the bar again.
    var dismissed by remember { mutableStateOf<List<AccountId>?>(null) }
    OneBMessageBar(
        visible = broken.isNotEmpty() && dismissed != ids,
        title = if (broken.size == 1) {
            stringResource(Res.string.b1_notify_auth, broken.first().email)
        } else {
            pluralStringResource(Res.plurals.x1_notify_many_title, broken.size, broken.size)
        },
        detail = stringResource(Res.string.x1_notify_signin_text),
        tone = OneBMessageBarTone.Warning,
        onDismiss = { dismissed = ids },
        dismissLabel = stringResource(Res.string.main_close),
    ) {
        OneBMessageBarButton(stringResource(Res.string.settings_reauth), { requestFix(state, services, ids) })
    }
}

/**
 * Opens the sign-in prompt for [ids]: the single account's own prompt, or the list of them.
 * Ids of accounts that no longer exist are dropped.
 */
fun requestFix(state: MainState, services: MailServices, ids: List<AccountId>) {
    val known = ids.filter { services.accounts.account(it) != null }
    if (known.isEmpty()) return
    state.settingsSection = null
    state.accountPrompt =
        if (known.size == 1) AccountPrompt.Reauth(known.first()) else AccountPrompt.Fix(known.first(), known)
}
