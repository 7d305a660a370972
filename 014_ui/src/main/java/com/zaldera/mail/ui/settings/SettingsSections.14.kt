package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBTextField
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.dx1_send_to_phone
import com.zaldera.mail.ui.resources.ol1_import_outlook
import com.zaldera.mail.ui.resources.settings_add_account
import com.zaldera.mail.ui.resources.settings_import_tb
import com.zaldera.mail.ui.resources.x1_import_tb_passwords
import com.zaldera.mail.ui.wizard.ImportSource
import com.zaldera.mail.ui.wizard.rememberOutlookAvailable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

// Action buttons shown in the flow row of the accounts section.
@Composable
private fun FlowRowScope.AccountsSectionActions(
    main: MainState?,
    accounts: List<Account>,
    onImportPasswords: (List<Account>) -> Unit,
) {
    // With a null main, this and the import buttons render but do nothing when clicked.
    OneBButton(
        stringResource(Res.string.settings_add_account),
        { main?.requestAddAccount() },
        style = OneBButtonStyle.Primary,
        icon = FluentIcons.personAdd,
    )
    OneBButton(
        stringResource(Res.string.settings_import_tb),
        { main?.requestImport() },
        style = OneBButtonStyle.Subtle,
        icon = FluentIcons.arrowDownload,
    )
    if (rememberOutlookAvailable()) {
        OneBButton(
            stringResource(Res.string.ol1_import_outlook),
            { main?.requestImport(ImportSource.OUTLOOK) },
            style = OneBButtonStyle.Subtle,
            icon = FluentIcons.arrowDownload,
        )
    }
    // Password import is offered only for accounts whose incoming server signs in with a password.
    val pwAccounts =
        accounts.filter {
            it.incoming.auth == AuthMethod.PASSWORD || it.incoming.auth == AuthMethod.APP_PASSWORD
        }
    // Hidden when no account uses a password; the click passes only the filtered accounts.
    if (pwAccounts.isNotEmpty()) {
        OneBButton(
            stringResource(Res.string.x1_import_tb_passwords),
            { onImportPasswords(pwAccounts) },
            style = OneBButtonStyle.Subtle,
            icon = FluentIcons.key,
        )
    }
    val openPhone = LocalOpenSendToPhone.current
    // Shown only when a handler is provided through the composition local and at least one account
    // exists.
    if (openPhone != null && accounts.isNotEmpty()) {
        OneBButton(
            stringResource(Res.string.dx1_send_to_phone),
            openPhone,
            style = OneBButtonStyle.Subtle,
            icon = Dx1Icons.PhoneArrow,
        )
    }
}

// Editable display name of an account card; the name state is reset when the account changes.
@Composable
private fun AccountNameField(
    account: Account,
    scope: CoroutineScope,
    services: MailServices,
) {
    // Keyed on account.id so the field restarts from that account's name when the account changes;
    // a new displayName for the same id does not overwrite text being typed.
    val name = remember(account.id) { mutableStateOf(account.displayName) }
    OneBTextField(
        name.value,
        { renameAccount(scope, name, services, account, it) },
        Modifier.fillMaxWidth(),
    )
}

private fun renameAccount(
    scope: CoroutineScope,
    name: MutableState<String>,
    services: MailServices,
    account: Account,
    it: String,
) {
    // The local state takes every edit first, blank ones included, so the field always shows what
    // was typed.
    name.value = it
    val newName = it
    // Blank names are shown while typing but never saved.
    if (newName.isNotBlank()) {
        // One save is launched for each non-blank edit; nothing here cancels or merges earlier
        // saves still running.
        scope.launch {
            saveAccountName(services.accountStore, account, newName)
        }
    }
}
