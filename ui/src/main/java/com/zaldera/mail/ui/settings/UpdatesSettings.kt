/*
 * Renders the updates section of settings. UpdatesBlock reads the controller's mode, its state
 * flow and the settings flow. It turns the current UpdateState into a title, an optional subtitle
 * and an ok flag, which together pick the icon, its tint and the action button. Store and Flatpak
 * modes stop after one explanatory row. Other modes draw the status card, a progress bar while
 * downloading, release notes when present, and the auto-check switch, whose changes are written
 * back to settings from a coroutine. formatTime turns epoch milliseconds into a localized
 * date-time and yields empty text if formatting throws.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBSwitch
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.AppUpdates
import com.zaldera.mail.ui.common.UpdateController
import com.zaldera.mail.ui.common.UpdateMode
import com.zaldera.mail.ui.common.UpdateState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.up1_available
import com.zaldera.mail.ui.resources.up1_auto
import com.zaldera.mail.ui.resources.up1_auto_sub
import com.zaldera.mail.ui.resources.up1_bar_updated
import com.zaldera.mail.ui.resources.up1_check
import com.zaldera.mail.ui.resources.up1_checking
import com.zaldera.mail.ui.resources.up1_download
import com.zaldera.mail.ui.resources.up1_downloading
import com.zaldera.mail.ui.resources.up1_err_download
import com.zaldera.mail.ui.resources.up1_err_feed
import com.zaldera.mail.ui.resources.up1_err_install
import com.zaldera.mail.ui.resources.up1_err_offline
import com.zaldera.mail.ui.resources.up1_err_signature
import com.zaldera.mail.ui.resources.up1_flatpak
import com.zaldera.mail.ui.resources.up1_installing
import com.zaldera.mail.ui.resources.up1_last_checked
import com.zaldera.mail.ui.resources.up1_never_checked
import com.zaldera.mail.ui.resources.up1_notes_title
import com.zaldera.mail.ui.resources.up1_ready
import com.zaldera.mail.ui.resources.up1_restart
import com.zaldera.mail.ui.resources.up1_store
import com.zaldera.mail.ui.resources.up1_title
import com.zaldera.mail.ui.resources.up1_up_to_date

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

/** Short, localized failure text per error kind; unknown kinds read as offline. */
@Composable
fun updateErrorText(kind: String): String = stringResource(
    when (kind) {
        "BAD_SIGNATURE" -> Res.string.up1_err_signature
        "BAD_FEED" -> Res.string.up1_err_feed
        "BAD_DOWNLOAD" -> Res.string.up1_err_download
        "INSTALL_FAILED" -> Res.string.up1_err_install
        else -> Res.string.up1_err_offline
    },
)

/**
 * Update UI: a small live label of where we are in the update cycle, plus the auto-check toggle — or
 * a note on who updates the app when [controller] runs in store or Flatpak mode.
 * Draws nothing if [controller] is null.
 */
@Composable
fun UpdatesBlock(controller: UpdateController? = AppUpdates.controller) {
    // A null controller returns before anything is emitted, so not even the section title appears.
    controller ?: return
    val colors = OneBTheme.colors
    val services = LocalServices.current
    // Collecting the settings flow as state makes the switch below recompose whenever
    // autoCheckUpdates changes, including changes made elsewhere.
    val settings by services.settings.values.collectAsState()
    // The scope belongs to this composition, and it is needed because the settings update is
    // launched from the switch's plain callback.
    val scope = rememberCoroutineScope()

    SubTitle(stringResource(Res.string.up1_title))

    // Store and Flatpak builds are updated outside the app — just explain who updates us.
    if (controller.mode == UpdateMode.STORE || controller.mode == UpdateMode.FLATPAK) {
        // Only STORE and FLATPAK reach this line, so any mode that is not STORE gets the Flatpak
        // text.
        val key = if (controller.mode == UpdateMode.STORE) Res.string.up1_store else Res.string.up1_flatpak
        // The row carries only the explanation; its final lambda is empty and sub is null.
        ToggleRow(
            icon = FluentIcons.arrowSync,
            title = stringResource(key),
            sub = null,
        ) { }
        Spacer(Modifier.height(16.dp))
        // Returning here means these modes never see the status card or the auto-check switch.
        return
    }

    // Reading .value inside composition subscribes to the flow, so each new UpdateState recomposes
    // the whole block.
    val state = controller.state.collectAsState().value
    // The Triple's third value is a tri-state: true marks a good outcome, false marks a failure,
    // and null is neutral. Only false changes the icon and tint. For example, Failed with kind
    // "BAD_FEED" yields the feed error text, no subtitle and false. While downloading, fraction
    // 0.42 shows 42, and because toInt truncates, 0.999 shows 99.
    val (title, sub, ok) = when (state) {
        is UpdateState.Idle -> Triple(
            stringResource(Res.string.up1_check),
            state.lastCheck?.let { stringResource(Res.string.up1_last_checked, it.formatTime()) }
                ?: stringResource(Res.string.up1_never_checked),
            null,
        )
        // Checking is matched by equality rather than with is, so it is a single object with no
        // data.
        UpdateState.Checking -> Triple(stringResource(Res.string.up1_checking), null, null)
        is UpdateState.UpToDate ->
            Triple(
                stringResource(Res.string.up1_up_to_date),
                stringResource(Res.string.up1_last_checked, state.checkedAt.formatTime()),
                true,
            )
        is UpdateState.Available ->
            Triple(stringResource(Res.string.up1_available, state.info.version), null, null)
        is UpdateState.Downloading ->
            Triple(
                stringResource(Res.string.up1_downloading, state.info.version, (state.fraction * 100).toInt()),
                null,
                null,
            )
        is UpdateState.Ready -> Triple(stringResource(Res.string.up1_ready, state.info.version), null, true)
        is UpdateState.Installing -> Triple(stringResource(Res.string.up1_installing, state.info.version), null, null)
        is UpdateState.Failed -> Triple(updateErrorText(state.kind), null, false)
        is UpdateState.Updated -> Triple(stringResource(Res.string.up1_bar_updated, state.to), null, true)
    }
    // These three states only disable the fallback check button. The restart and download buttons
    // are not affected.
    val busy = state is UpdateState.Checking || state is UpdateState.Downloading || state is UpdateState.Installing

    // The cycle-status block: icon · text · action button.
    Column(
        Modifier
            .padding(bottom = 8.dp)
            .fillMaxWidth()
            .background(colors.bgSubtle, OneBShapes.xl)
            .border(1.dp, colors.strokeSubtle, OneBShapes.xl)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .animateContentSize(),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Failure takes precedence. Only the Failed branch sets ok to false, so the error icon
            // appears for nothing else.
            val icon = when {
                ok == false -> FluentIcons.errorCircle
                state is UpdateState.Ready || state is UpdateState.Available -> FluentIcons.arrowDownload
                else -> FluentIcons.arrowSync
            }
            // The icon has no content description, so it is treated as decorative next to the
            // text.
            OneBIcon(icon, null, size = 20.dp, tint = if (ok == false) colors.danger else colors.text2)
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text all remaining width, which keeps the button pinned to the
            // end of the row.
            Column(Modifier.weight(1f)) {
                OneBText(title, color = colors.text, style = OneBTheme.typography.body)
                sub?.let {
                    OneBText(it, Modifier.padding(top = 1.dp), color = colors.text3, style = OneBTheme.typography.caption)
                }
            }
            Spacer(Modifier.width(12.dp))
            // The first matching branch wins. Ready offers restart. Available offers download only
            // in NOTIFY mode. Every other state, including Available in other modes, falls back to
            // the check button.
            when {
                state is UpdateState.Ready -> OneBButton(
                    stringResource(Res.string.up1_restart),
                    onClick = { controller.restartToUpdate() },
                    style = OneBButtonStyle.Primary,
                )
                state is UpdateState.Available && controller.mode == UpdateMode.NOTIFY -> OneBButton(
                    stringResource(Res.string.up1_download),
                    onClick = { controller.openDownload() },
                    style = OneBButtonStyle.Primary,
                    icon = FluentIcons.arrowDownload,
                )
                else -> OneBButton(
                    stringResource(Res.string.up1_check),
                    onClick = { controller.checkNow() },
                    enabled = !busy,
                )
            }
        }
        // The progress bar appears only in the Downloading state. It has no text of its own
        // because the title already shows the percentage.
        if (state is UpdateState.Downloading) {
            Spacer(Modifier.height(10.dp))
            // A simple fill bar, shown only while downloading.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .background(colors.strokeSubtle, RoundedCornerShape(2.dp)),
            ) {
                // Clamping keeps the fill inside the track: a fraction of 1.2 draws full width and
                // -0.1 draws nothing.
                Box(
                    Modifier
                        .fillMaxWidth(state.fraction.coerceIn(0f, 1f))
                        .fillMaxHeight()
                        .background(colors.accent, RoundedCornerShape(2.dp)),
                )
            }
        }
        // Release notes of the version that is available, downloading or ready — the "what changed".
        val info = when (state) {
            is UpdateState.Available -> state.info
            is UpdateState.Ready -> state.info
            is UpdateState.Downloading -> state.info
            else -> null
        }
        // Only Available, Ready and Downloading carry info, so every other state skips the notes.
        val notes = info?.notes
        // Checking info as well as notes lets the heading use info.version safely. Blank notes
        // hide the heading too.
        if (info != null && !notes.isNullOrBlank()) {
            Spacer(Modifier.height(10.dp))
            // The heading names the version the notes belong to.
            OneBText(
                stringResource(Res.string.up1_notes_title, info.version),
                color = colors.text,
                style = OneBTheme.typography.bodyStrong,
            )
            // Notes are shown as one body text, exactly as they arrive, without any formatting.
            OneBText(notes, Modifier.padding(top = 2.dp), color = colors.text2, style = OneBTheme.typography.body)
        }
    }

    // The switch shows the stored value and writes the new one through copy, so the other settings
    // fields are kept. The switch changes only when the settings flow emits again.
    ToggleRow(
        icon = FluentIcons.clock,
        title = stringResource(Res.string.up1_auto),
        sub = stringResource(Res.string.up1_auto_sub),
        trailing = {
            OneBSwitch(
                checked = settings.autoCheckUpdates,
                onCheckedChange = { v ->
                    scope.launch { services.settings.update { it.copy(autoCheckUpdates = v) } }
                },
            )
        },
    )
    // The same bottom spacing closes the store and Flatpak branch, so both layouts end alike.
    Spacer(Modifier.height(16.dp))
}

/**
 * The time is formatted with a MEDIUM date and a SHORT time in the default locale and system zone.
 * For example, one milliseconds value renders as a local date followed by hours and minutes.
 */
private fun Long.formatTime(): String =
    runCatching {
        // runCatching turns any formatting exception into empty text, so the last-checked label
        // still renders instead of crashing composition.
        DateTimeFormatter
            .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(Locale.getDefault())
            .format(Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()))
    }.getOrDefault("")
