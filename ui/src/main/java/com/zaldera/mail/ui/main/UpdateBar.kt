/*
 * Turns the update controller's state into at most one message bar at a time. The composable
 * collects two flows from the controller: the update state and the dismissed version. It decides
 * whether the current state deserves a notice and keeps the last state that did in remembered
 * state. That kept state picks which bar to build and what it says. The freshly computed
 * visibility drives the bar's visible flag, so a bar that stops qualifying is told to hide while
 * keeping its old text. Buttons call back into the controller or set the settings section held in
 * MainState.
 */
package com.zaldera.mail.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBMessageBar
import com.zaldera.mail.designsystem.OneBMessageBarButton
import com.zaldera.mail.designsystem.OneBMessageBarTone
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.common.AppUpdates
import com.zaldera.mail.ui.common.UpdateController
import com.zaldera.mail.ui.common.UpdateMode
import com.zaldera.mail.ui.common.UpdateState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.b1_close
import com.zaldera.mail.ui.resources.up1_bar_available
import com.zaldera.mail.ui.resources.up1_bar_available_sub
import com.zaldera.mail.ui.resources.up1_bar_ready
import com.zaldera.mail.ui.resources.up1_bar_ready_sub
import com.zaldera.mail.ui.resources.up1_bar_updated
import com.zaldera.mail.ui.resources.up1_download
import com.zaldera.mail.ui.resources.up1_restart
import com.zaldera.mail.ui.resources.up1_whats_new
import com.zaldera.mail.ui.settings.SettingsSection
import com.zaldera.mail.ui.settings.updateErrorText
import org.jetbrains.compose.resources.stringResource

/**
 * The app-wide update notices. Posts non-blocking OneB message bars for the
 * UpdateController surfaces — install update ready, notify-mode update
 * available, "Updated to x", and a failed install.
 *
 * Dismissal is handled by the controller. Other failures are silent. Renders
 * nothing when no controller is installed or its mode is neither install nor
 * notify.
 */
@Composable
fun UpdateBar(
    state: MainState,
    controller: UpdateController? = AppUpdates.controller,
) {
    // With no controller the function returns before collecting anything, so nothing is composed.
    val ctrl = controller ?: return
    if (ctrl.mode != UpdateMode.INSTALL && ctrl.mode != UpdateMode.NOTIFY) return
    // Each new emission from either flow recomposes this function and re-runs the visibility check
    // below.
    val update by ctrl.state.collectAsState()
    val dismissed by ctrl.dismissedVersion.collectAsState()
    // Holds the last state that qualified for a notice. It starts null and is never set back to
    // null here, so it only ever moves to another visible state.
    val shown = remember { mutableStateOf<UpdateState?>(null) }

    // A notice shows unless this version was dismissed.
    // Of the failures, only an install failure shows.
    val visible = when (val u = update) {
        is UpdateState.Ready -> u.info.version != dismissed
        is UpdateState.Available -> u.info.version != dismissed
        is UpdateState.Updated -> true
        is UpdateState.Failed -> u.kind == "INSTALL_FAILED"
        else -> false
    }
    // For example, if Ready 2.0 is shown and dismissed later equals 2.0, then visible becomes
    // false, shown keeps Ready 2.0, and the bar below receives visible = false.
    if (visible) shown.value = update

    // Keep the last shown state so content stays composed through the exit transition.
    val s = shown.value ?: return

    // "What's new" opens the About pane.
    val openWhatsNew = remember(state) {
        { state.settingsSection = SettingsSection.ABOUT }
    }
    // Branches on the kept state rather than the live one, so the title and buttons stay those of
    // the last visible notice.
    when (s) {
        is UpdateState.Ready -> {
            // Each callback is remembered against ctrl, so a new lambda is made only when the
            // controller instance changes.
            OneBMessageBar(
                visible = visible,
                title = stringResource(Res.string.up1_bar_ready, s.info.version),
                detail = stringResource(Res.string.up1_bar_ready_sub),
                tone = OneBMessageBarTone.Info,
                icon = FluentIcons.arrowDownload,
                onDismiss = remember(ctrl) { { ctrl.dismiss() } },
                dismissLabel = stringResource(Res.string.b1_close),
            ) {
                // Restart is the primary action, since a Ready state means the update can already
                // be applied.
                OneBMessageBarButton(
                    text = stringResource(Res.string.up1_restart),
                    onClick = remember(ctrl) { { ctrl.restartToUpdate() } },
                    style = OneBButtonStyle.Primary,
                )
                // Hidden when there are no notes.
                if (!s.info.notes.isNullOrBlank()) {
                    // Shares the openWhatsNew lambda, which is remembered per MainState instance.
                    OneBMessageBarButton(
                        text = stringResource(Res.string.up1_whats_new),
                        onClick = openWhatsNew,
                        style = OneBButtonStyle.Subtle,
                    )
                }
            }
        }
        is UpdateState.Available -> {
            // Available can also arrive in install mode. There the bar has no subtitle and no
            // download button, only the optional notes button.
            OneBMessageBar(
                visible = visible,
                title = stringResource(Res.string.up1_bar_available, s.info.version),
                // Subtitle only in notify mode.
                detail = if (ctrl.mode == UpdateMode.NOTIFY)
                    stringResource(Res.string.up1_bar_available_sub) else null,
                tone = OneBMessageBarTone.Info,
                icon = FluentIcons.arrowDownload,
                onDismiss = remember(ctrl) { { ctrl.dismiss() } },
                dismissLabel = stringResource(Res.string.b1_close),
            ) {
                // The download action exists only in notify mode.
                if (ctrl.mode == UpdateMode.NOTIFY) {
                    OneBMessageBarButton(
                        text = stringResource(Res.string.up1_download),
                        onClick = remember(ctrl) { { ctrl.openDownload() } },
                    )
                }
                // The notes must be non-null and non-blank, the same rule as in the Ready bar.
                if (!s.info.notes.isNullOrBlank()) {
                    OneBMessageBarButton(
                        text = stringResource(Res.string.up1_whats_new),
                        onClick = openWhatsNew,
                        style = OneBButtonStyle.Subtle,
                    )
                }
            }
        }
        is UpdateState.Updated -> {
            // Updated has no version check, so it shows whatever version was dismissed. Its title
            // uses the target version s.to.
            OneBMessageBar(
                visible = visible,
                title = stringResource(Res.string.up1_bar_updated, s.to),
                icon = FluentIcons.checkmarkCircleFilled,
                tone = OneBMessageBarTone.Info,
                onDismiss = remember(ctrl) { { ctrl.dismiss() } },
                dismissLabel = stringResource(Res.string.b1_close),
            )
        }
        is UpdateState.Failed -> {
            // Only the INSTALL_FAILED kind can reach this branch, because other kinds never set
            // shown. A blank detail is passed as null instead of empty text.
            OneBMessageBar(
                visible = visible,
                title = updateErrorText(s.kind),
                detail = s.detail.ifBlank { null },
                tone = OneBMessageBarTone.Error,
                onDismiss = remember(ctrl) { { ctrl.dismiss() } },
                dismissLabel = stringResource(Res.string.b1_close),
            )
        }
        else -> Unit
    }
}
