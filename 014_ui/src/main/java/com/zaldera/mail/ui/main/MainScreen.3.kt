package com.zaldera.mail.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.calm.calmTitle
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_folder_in_account
import com.zaldera.mail.ui.resources.main_search_results
import com.zaldera.mail.ui.resources.pf5_subscriptions
import org.jetbrains.compose.resources.stringResource

// Title for the main screen: search, subscriptions, calm views, or the mailbox title,
// qualified with the account name when a single folder is open.
@Composable
private fun titleContext(
    state: MainState,
    folders: List<Folder>,
): String {
    val search = state.search
    return when {
        // Search outranks any special view or mailbox.
        search != null ->
            stringResource(Res.string.main_search_results)
        state.special == SpecialView.SUBSCRIPTIONS ->
            stringResource(Res.string.pf5_subscriptions)
        else -> {
            // A calm title returns from the whole function, skipping mailbox lookup.
            calmTitle(state.special)?.let { return it }
            val mailbox = state.mailbox
            val folderTitle = mailboxTitle(mailbox, folders)
            // Only a single open folder gets the account name.
            val inFolder = mailbox as? MailboxSelector.InFolder
                ?: return folderTitle
            val services = LocalServices.current
            // Collected as state so the title updates when accounts change.
            val accounts by services.accounts.accounts.collectAsState()
            val folder = folders.firstOrNull { it.id == inFolder.folderId }
                ?: return folderTitle
            // A folder whose account is missing from the list falls back to the plain title.
            val account = accounts
                .firstOrNull { it.id == folder.accountId }
                ?: return folderTitle
            stringResource(Res.string.main_folder_in_account, folder.name, account.displayName)
        }
    }
}
