package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.designsystem.OneBDropdownButton
import com.zaldera.mail.designsystem.OneBMenu
import kotlinx.coroutines.CoroutineScope

// Dropdown button showing the account's offline period; clicking it opens the account menu.
@Composable
private fun AccountCardActions(
    account: Account,
    scope: CoroutineScope,
    services: MailServices,
) {
    // remember keeps the open flag across recompositions; without it every recomposition would
    // reset the menu to closed.
    val menu = remember { mutableStateOf(false) }
    var isMenuOpen by menu
    Box {
        OneBDropdownButton(
            text = offlineLabel(account.offlineDays),
            onClick = { isMenuOpen = true },
            modifier = Modifier.fillMaxWidth(),
        )
        // The second callback clears the flag, so the menu closes; only the button click sets it
        // again.
        OneBMenu(isMenuOpen, { isMenuOpen = false }) {
            accountMenuContent(scope, services, account, this)
        }
    }
}
