package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.VaultState
import com.zaldera.mail.designsystem.OneBAlertDialog
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBTone
import com.zaldera.mail.designsystem.dialogAction
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.done
import com.zaldera.mail.ui.resources.main_vault_differ
import com.zaldera.mail.ui.resources.main_vault_password
import com.zaldera.mail.ui.resources.main_vault_repeat
import com.zaldera.mail.ui.resources.main_vault_setup_title
import com.zaldera.mail.ui.resources.main_vault_unlock_title
import com.zaldera.mail.ui.resources.main_vault_wrong
import com.zaldera.mail.ui.resources.p1_crash_later
import com.zaldera.mail.ui.wizard.FieldLabel
import com.zaldera.mail.ui.wizard.PasswordField
import com.zaldera.mail.ui.wizard.Spinner
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Asks for the vault's master password while the vault needs one: a new password (typed twice)
 * when there is no vault yet or its key is lost, the existing one to unlock it. "Later" leaves
 * the vault locked for this session.
 */
@Composable
fun VaultPromptHost(services: MailServices, state: MainState) {
    val vault by services.vault.state.collectAsState()
    var later by remember { mutableStateOf(false) }
    val setup = vault == VaultState.NEEDS_SETUP || vault == VaultState.KEY_LOST
    if (later || !(setup || vault == VaultState.NEEDS_MASTER_PASSWORD)) return
    val scope = rememberCoroutineScope()
    var password by remember(vault) { mutableStateOf("") }
    var again by remember(vault) { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var wrong by remember(vault) { mutableStateOf(false) }
    val ready = password.isNotEmpty() && (!setup || password == again) && !busy

    fun submit() {
        if (!ready) return
        busy = true; wrong = false
        val chars = password.toCharArray()
        scope.launch {
            try {
                if (setup) {
                    // A lost key leaves a vault that can't be opened: it is replaced.
                    if (vault == VaultState.KEY_LOST) services.vault.reset()
                    services.vault.setup(chars)
                } else if (!services.vault.unlock(chars)) {
                    wrong = true
                }
            } finally {
                chars.fill('\u0000')
                busy = false
            }
        }
    }

    OneBAlertDialog(
        onDismiss = { later = true },
        title = stringResource(if (setup) Res.string.main_vault_setup_title else Res.string.main_vault_unlock_title),
        tone = OneBTone.Info,
        icon = FluentIcons.lockClosed,
        dismissOnScrimClick = false,
        actions = {
            if (busy) Spinner()
            Spacer(Modifier.weight(1f))
            OneBButton(stringResource(Res.string.p1_crash_later), { later = true }, Modifier.dialogAction())
            OneBButton(
                stringResource(Res.string.done), { submit() }, Modifier.dialogAction(),
                style = OneBButtonStyle.Primary, enabled = ready,
            )
        },
    ) {
        val c = OneBTheme.colors
        val label = stringResource(Res.string.main_vault_password)
        FieldLabel(label)
        PasswordField(
            password, { password = it; wrong = false },
            Modifier.semantics { contentDescription = label }, onDone = { submit() },
        )
        if (setup) {
            Spacer(Modifier.height(10.dp))
            FieldLabel(stringResource(Res.string.main_vault_repeat))
            PasswordField(again, { again = it }, onDone = { submit() })
            if (again.isNotEmpty() && again != password) {
                Spacer(Modifier.height(6.dp))
                OneBText(stringResource(Res.string.main_vault_differ), style = OneBTheme.typography.caption, color = c.danger)
            }
        }
        if (wrong) {
            Spacer(Modifier.height(6.dp))
            OneBText(stringResource(Res.string.main_vault_wrong), style = OneBTheme.typography.caption, color = c.danger)
        }
    }
}
