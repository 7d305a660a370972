package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.AccountSyncStatus
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.designsystem.OneBDimens
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_accounts_count
import com.zaldera.mail.ui.resources.main_list_info
import com.zaldera.mail.ui.resources.main_status_auth
import com.zaldera.mail.ui.resources.main_status_error
import com.zaldera.mail.ui.resources.main_status_offline
import com.zaldera.mail.ui.resources.main_status_syncing_account
import com.zaldera.mail.ui.resources.settings_synced_min
import com.zaldera.mail.ui.resources.settings_synced_never
import java.time.Duration
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The bar under the panes: how many conversations the open mailbox holds and how many accounts
 * there are on the left, the state of the sync on the right.
 */
@Composable
fun StatusBar(state: MainState, folders: List<Folder>) {
    val services = LocalServices.current
    val colors = OneBTheme.colors
    val t = OneBTheme.typography
    val settings by services.settings.values.collectAsState()
    val accounts by services.accounts.accounts.collectAsState()
    val status by services.sync.status.collectAsState()
    val mailbox = state.mailbox
    val total by remember(mailbox, settings.conversations) {
        services.store.conversationCount(ConversationQuery(mailbox, threaded = settings.conversations))
    }.collectAsState(null)
    Row(
        Modifier.fillMaxWidth().height(OneBDimens.statusBarHeight).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A search or a special view lists something else than the mailbox, so no count then.
        val count = total
        if (count != null && state.search == null && state.special == null) {
            OneBText(pluralStringResource(Res.plurals.main_list_info, count, count), style = t.caption, color = colors.text3, maxLines = 1)
            Spacer(Modifier.width(16.dp))
        }
        OneBText(
            pluralStringResource(Res.plurals.main_accounts_count, accounts.size, accounts.size),
            style = t.caption, color = colors.text3, maxLines = 1,
        )
        Spacer(Modifier.weight(1f))
        val (icon, text) = syncSummary(status.values)
        OneBIcon(icon, null, size = 14.dp, tint = colors.text3)
        Spacer(Modifier.width(6.dp))
        OneBText(text, style = t.caption, color = colors.text3, maxLines = 1)
    }
}

/**
 * One line for all accounts: a running sync wins, then a sign-in problem, a sync error, offline;
 * otherwise the time of the most recent sync.
 */
@Composable
private fun syncSummary(all: Collection<AccountSyncStatus>): Pair<androidx.compose.ui.graphics.vector.ImageVector, String> {
    val services = LocalServices.current
    return when {
        all.any { it is AccountSyncStatus.Syncing } ->
            FluentIcons.arrowSync to stringResource(Res.string.main_status_syncing_account)
        all.any { it == AccountSyncStatus.AuthRequired } ->
            FluentIcons.warning to stringResource(Res.string.main_status_auth)
        all.any { it is AccountSyncStatus.Error } ->
            FluentIcons.errorCircle to stringResource(Res.string.main_status_error)
        all.isNotEmpty() && all.all { it == AccountSyncStatus.Offline } ->
            FluentIcons.plugDisconnected to stringResource(Res.string.main_status_offline)
        else -> {
            val last = all.mapNotNull { (it as? AccountSyncStatus.Idle)?.lastSync }.maxOrNull()
            FluentIcons.cloudSync to if (last == null) {
                stringResource(Res.string.settings_synced_never)
            } else {
                // Under a minute still reads "1 minute ago".
                val min = Duration.between(last, services.clock.instant()).toMinutes().coerceAtLeast(1).toInt()
                pluralStringResource(Res.plurals.settings_synced_min, min, min)
            }
        }
    }
}
