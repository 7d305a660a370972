package com.zaldera.mail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zaldera.mail.core.api.AccountSyncStatus
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_status_auth
import com.zaldera.mail.ui.resources.main_status_disabled
import com.zaldera.mail.ui.resources.main_status_error
import com.zaldera.mail.ui.resources.main_status_offline
import com.zaldera.mail.ui.resources.main_status_syncing_account
import com.zaldera.mail.ui.resources.settings_offline_all
import com.zaldera.mail.ui.resources.settings_offline_days
import com.zaldera.mail.ui.resources.settings_offline_months
import com.zaldera.mail.ui.resources.settings_synced_min
import com.zaldera.mail.ui.resources.settings_synced_never

import java.time.Duration

import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Offline-időszak felirata: `null` → minden; a 60 napos vagy hosszabb 30-többszörösök
 * és a 365 nap hónapban, minden más napban jelenik meg.
 */
@Composable
private fun offlineLabel(days: Int?): String = when {
    days == null -> stringResource(Res.string.settings_offline_all)
    // && binds tighter than ||, so 365 matches on its own even though it is not a multiple of 30.
    // For example, 90 gives 3 months, 30 stays 30 days and 45 stays 45 days.
    days >= 60 && days % 30 == 0 || days == 365 -> {
        // 365 nap → 12 hónap, egyébként days / 30 hónap
        val months = if (days == 365) 12 else days / 30
        // The count is passed twice, once to pick the plural form and once to fill the
        // placeholder.
        pluralStringResource(Res.plurals.settings_offline_months, months, months)
    }
    else -> pluralStringResource(Res.plurals.settings_offline_days, days, days)
}

/**
 * Utolsó szinkron státusza (lokalizált plural): hány perce volt a legutóbbi szinkron,
 * vagy hogy épp folyamatban van-e, hiba, offline, hitelesítés kell vagy ki van kapcsolva.
 */
@Composable
private fun syncedLabel(status: AccountSyncStatus?): String {
    // The clock comes from LocalServices, not from the system time, so the elapsed minutes follow
    // whatever clock is provided.
    val services = LocalServices.current
    return when (status) {
        is AccountSyncStatus.Idle -> {
            val last = status.lastSync
            if (last == null) stringResource(Res.string.settings_synced_never)
            else {
                // toMinutes truncates, so 119 seconds counts as 1 minute. A lastSync later than
                // the clock gives a negative value.
                val min = Duration.between(last, services.clock.instant()).toMinutes()
                // Values under one minute, including negative ones, are shown as "1 min" rather
                // than 0.
                if (min < 1) pluralStringResource(Res.plurals.settings_synced_min, 1, 1)
                else pluralStringResource(Res.plurals.settings_synced_min, min.toInt(), min.toInt())
            }
        }
        is AccountSyncStatus.Syncing -> stringResource(Res.string.main_status_syncing_account)
        AccountSyncStatus.Offline -> stringResource(Res.string.main_status_offline)
        is AccountSyncStatus.Error -> stringResource(Res.string.main_status_error)
        AccountSyncStatus.AuthRequired -> stringResource(Res.string.main_status_auth)
        AccountSyncStatus.Disabled -> stringResource(Res.string.main_status_disabled)
        null -> pluralStringResource(Res.plurals.settings_synced_min, 1, 1)
    }
}

/**
 * Draws an 8dp dot, coloured success when ok and danger otherwise, followed by a single-line
 * caption.
 */
@Composable
fun StatusOk(text: String, ok: Boolean = true) {
    val c = OneBTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).background(if (ok) c.success else c.danger, CircleShape))
        Spacer(Modifier.width(6.dp))
        OneBText(text, style = OneBTheme.typography.caption, color = c.text3, maxLines = 1)
    }
}
