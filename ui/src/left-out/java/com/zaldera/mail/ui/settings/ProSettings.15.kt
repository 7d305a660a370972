/*
 * Renders the settings content for an active Pro status and formats the timestamps it shows.
 * ActivePro reads everything from the ProStatus snapshot and sends each action to the
 * ProController: sign-out, key copy, server recheck, early-access toggle and deactivation. The
 * only local state is the transient copied flag. Rows tied to an account appear only when
 * viaAccount is set. The two private formatters turn epoch milliseconds into local-time text and
 * yield null if the conversion throws.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.zaldera.mail.designsystem.LocalOneBColors
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBSwitch
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.common.ProController
import com.zaldera.mail.ui.common.ProFlow
import com.zaldera.mail.ui.common.ProStatus
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.c3_account_row
import com.zaldera.mail.ui.resources.c3_account_row_sub
import com.zaldera.mail.ui.resources.c3_activation
import com.zaldera.mail.ui.resources.c3_check_now
import com.zaldera.mail.ui.resources.c3_deactivate
import com.zaldera.mail.ui.resources.c3_deactivate_sub
import com.zaldera.mail.ui.resources.c3_deactivate_sub_key
import com.zaldera.mail.ui.resources.c3_deactivate_title
import com.zaldera.mail.ui.resources.c3_devices_in_use
import com.zaldera.mail.ui.resources.c3_early_sub
import com.zaldera.mail.ui.resources.c3_early_title
import com.zaldera.mail.ui.resources.c3_key_copy
import com.zaldera.mail.ui.resources.c3_key_row
import com.zaldera.mail.ui.resources.c3_key_row_sub
import com.zaldera.mail.ui.resources.c3_last_checked
import com.zaldera.mail.ui.resources.c3_last_checked_sub
import com.zaldera.mail.ui.resources.c3_never_checked
import com.zaldera.mail.ui.resources.c3_pro_badge_on
import com.zaldera.mail.ui.resources.c3_pro_card_sub_off
import com.zaldera.mail.ui.resources.c3_pro_card_sub_on
import com.zaldera.mail.ui.resources.c3_sign_out
import com.zaldera.mail.ui.resources.h_status
import com.zaldera.mail.ui.resources.pro_badge_off
import com.zaldera.mail.ui.resources.pro_card_title_off
import com.zaldera.mail.ui.resources.pro_card_title_on
import kotlinx.coroutines.delay
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.compose.resources.stringResource

/**
 * Settings content shown while Pro is active: a status card, then a group with the
 * account, key, last-check, early-access and deactivation rows.
 */

@Composable
private fun ActivePro(c: ProController, s: ProStatus, flow: ProFlow) {
    val colors = LocalOneBColors.current
    SectionHeading(stringResource(Res.string.h_status))
    CardGroup(modifier = Modifier.fillMaxWidth()) {
        PlaceholderStatusCard(
            active = s.active,
            titleActive = stringResource(Res.string.pro_card_title_on),
            titleInactive = stringResource(Res.string.pro_card_title_off),
            subActive = stringResource(Res.string.c3_pro_card_sub_on),
            subInactive = stringResource(Res.string.c3_pro_card_sub_off),
            badgeOnLabel = stringResource(Res.string.c3_pro_badge_on),
            badgeOffLabel = stringResource(Res.string.pro_badge_off),
        )

    }
    SectionHeading(stringResource(Res.string.c3_activation))
    Group {
        // The account row needs both viaAccount and a known email. Its trailing divider is always
        // correct because the key row always follows.
        if (s.viaAccount && s.accountEmail != null) {
            // Account line plus, when both are known, the device count, joined with " · ".
            val sub = buildList {
                // The activation date shows "—" both when activatedAt is null and when formatDay
                // fails and returns null, since the elvis catches either case.
                add(stringResource(
                    Res.string.c3_account_row_sub,
                    s.accountEmail,
                    s.activatedAt?.let { formatDay(it) } ?: "—",
                ))
                // Device usage is added only when both counts are present. Otherwise the list
                // holds one element and joinToString emits it with no separator.
                if (s.devicesUsed != null && s.devicesMax != null) {
                    add(stringResource(
                        Res.string.c3_devices_in_use,
                        s.devicesUsed,
                        s.devicesMax,
                    ))
                }
            }.joinToString(" · ")
            GroupRow(
                icon = FluentIcons.person,
                title = stringResource(Res.string.c3_account_row),
                sub = sub,
            ) {
                OutlineButton(
                    label = stringResource(Res.string.c3_sign_out),
                    onClick = { c.signOutAndDeactivate() },
                )
            }
            GroupDivider()
        }
        // Set when the key has been copied; the effect below clears it again.
        var copied by remember { mutableStateOf(false) }
        // The effect restarts whenever copied changes. After true it waits 2000 ms and resets the
        // flag, which restarts the effect once more with nothing to do. A second click while
        // copied is still true leaves the key unchanged, so the timer is not extended.
        LaunchedEffect(copied) {
            if (copied) {
                delay(2000)
                copied = false
            }
        }
        GroupRow(
            icon = FluentIcons.key,
            title = stringResource(Res.string.c3_key_row),
            sub = stringResource(Res.string.c3_key_row_sub),
        ) {
            // While copied is true the icon shows a checkmark instead of the copy icon, giving
            // brief feedback after copyKey.
            GhostButton(
                label = stringResource(Res.string.c3_key_copy),
                onClick = {
                    c.copyKey()
                    copied = true
                },
                icon = if (copied) FluentIcons.checkmark else FluentIcons.copy,
            )
        }
        GroupDivider()
        // The subtitle falls back to the never-checked text when lastChecked is null.
        GroupRow(
            icon = FluentIcons.clock,
            title = stringResource(Res.string.c3_last_checked),
            sub = s.lastChecked?.let { stringResource(Res.string.c3_last_checked_sub, formatTime(it)) }
                ?: stringResource(Res.string.c3_never_checked),
        ) {
            GhostButton(
                label = stringResource(Res.string.c3_check_now),
                onClick = { c.recheckServer() },
                icon = FluentIcons.refresh,
            )
        }
        if (s.viaAccount) {
            // The divider sits inside the condition so a hidden early-access row leaves no doubled
            // divider.
            GroupDivider()
            GroupRow(
                icon = FluentIcons.arrowDownload,
                title = stringResource(Res.string.c3_early_title),
                sub = stringResource(Res.string.c3_early_sub),
            ) {
                // remember(c) keeps the same callback instance across recompositions until the
                // controller changes. The switch state itself comes from s.earlyAccess, not local
                // state.
                OneBSwitch(
                    checked = s.earlyAccess,
                    onCheckedChange = remember(c) { { b: Boolean -> c.setEarlyAccess(b) } },
                )
            }
        }
        GroupDivider()
        // The subtitle wording depends on whether activation came through an account or a key.
        GroupRow(
            icon = FluentIcons.arrowForward,
            title = stringResource(Res.string.c3_deactivate_title),
            sub = stringResource(if (s.viaAccount) Res.string.c3_deactivate_sub else Res.string.c3_deactivate_sub_key),
        ) {
            OneBButton(
                text = stringResource(Res.string.c3_deactivate),
                textColor = colors.danger,
                onClick = remember(c) { { c.deactivate() } },
            )
        }
    }
}

/**
 * Formats the local calendar day as year-month-day with two-digit month and day. For example,
 * month 3 and day 5 become "03" and "05". Any exception during conversion yields null.
 */
private fun formatDay(ms: Long): String? = runCatching {
    val d = kotlinx.datetime.Instant.fromEpochMilliseconds(ms)
        .toLocalDateTime(kotlinx.datetime.TimeZone.currentSystemDefault())
    "${d.year}-${d.monthNumber.toString().padStart(2, '0')}-${d.dayOfMonth.toString().padStart(2, '0')}"
}.getOrNull()

private fun formatTime(ms: Long): String? = runCatching {
    val d = kotlinx.datetime.Instant.fromEpochMilliseconds(ms)
        .toLocalDateTime(kotlinx.datetime.TimeZone.currentSystemDefault())
    // Both sides are truncated to whole seconds before subtracting. Taking the absolute value
    // means future timestamps also read as "ago".
    val delta = (ms / 1000L) -
        (kotlinx.datetime.Clock.System.now().toEpochMilliseconds() / 1000L)
    val abs = kotlin.math.abs(delta)
    // The difference is bucketed with integer division. For example, 90 s gives "1 min ago", 7200
    // s gives "2 h ago", and 200000 s gives "2 d ago".
    val rel = when {
        abs < 60 -> "just now"
        abs < 3600 -> "${abs / 60} min ago"
        abs < 86_400 -> "${abs / 3600} h ago"
        else -> "${abs / 86_400} d ago"
    }
    // Hour and minute are zero-padded, so 9:05 local time renders as "09:05" after the relative
    // part.
    val hh = d.hour.toString().padStart(2, '0')
    val mm = d.minute.toString().padStart(2, '0')
    "$rel · $hh:$mm"
}.getOrNull()
