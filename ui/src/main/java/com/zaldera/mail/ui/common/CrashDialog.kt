package com.zaldera.mail.ui.common

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zaldera.mail.designsystem.OneBAlertDialog
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBDetails
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTone
import com.zaldera.mail.designsystem.dialogAction
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.reader.SystemActions

import java.awt.Desktop

/**
 * App-wide crash dialog. Rendered from CrashReports.current, so at most one dialog shows at
 * a time; continuing dismisses the shown report.
 */
@Composable
fun CrashDialogHost() {
    // Re-resolve the cached texts on every locale switch.
    val locale = AppLocale.current
    LaunchedEffect(locale) { CrashTexts.load() }
    // Nothing is shown while no report is pending. The effect above sits before this return, so
    // texts still reload on a locale switch with no dialog open.
    val report = CrashReports.current.collectAsState().value ?: return
    val t = CrashTexts.cached
    val restart = CrashReports.restart
    // Keyed on the report so Continue always dismisses the report it was shown for, by its own id.
    val onContinue = remember(report) { { CrashReports.dismiss(report.id) } }
    CrashDialog(
        kind = report.kind,
        details = report.details,
        texts = t,
        onContinue = onContinue,
        onRestart = restart,
    )
}

/**
 * The dialog body: a readable summary plus a Details pane holding the full technical report.
 * [fatal] replaces Continue with Quit/Restart; [standalone] is passed on to the alert dialog.
 */
@Composable
fun CrashDialog(
    kind: CrashReports.Kind,
    details: String,
    texts: CrashTexts,
    onContinue: () -> Unit,
    onRestart: (() -> Unit)?,
    fatal: Boolean = false,
    standalone: Boolean = false,
) {
    // fatal is checked first, so a fatal report always gets the fatal texts whatever its kind.
    val (title, body) = when {
        fatal -> texts.fatalTitle to texts.fatalBody
        kind == CrashReports.Kind.Updated -> texts.updatedTitle to texts.updatedBody
        kind == CrashReports.Kind.WindowReloaded -> texts.reloadedTitle to texts.reloadedBody
        else -> texts.title to texts.body
    }
    // Transient feedback only: flips on the first Copy click and is never reset.
    var copied by remember { mutableStateOf(false) }

    // kind == Updated reuses the dialog as a restart-to-apply notice in the Info tone with a
    // sync icon; every other case is an error notice in the Error tone.
    val isUpdated = kind == CrashReports.Kind.Updated && !fatal

    // Dismissing the dialog, when allowed, runs the same action as Continue, Later or Quit. A
    // click outside never dismisses it.
    OneBAlertDialog(
        onDismiss = onContinue,
        title = title,
        tone = if (isUpdated) OneBTone.Info else OneBTone.Error,
        icon = if (isUpdated) FluentIcons.arrowSync else null,
        dismissOnScrimClick = false,
        standalone = standalone,
        actions = {
            OneBButton(
                text = if (copied) texts.copied else texts.copy,
                style = OneBButtonStyle.Ghost,
                icon = if (copied) FluentIcons.checkmark else FluentIcons.document,
                onClick = remember(details) {
                    {
                        // details is the full technical report, the same text shown in the Details
                        // pane, not the summary body.
                        SystemActions.copyToClipboard(details)
                        copied = true
                    }
                },
            )
            Spacer(Modifier.weight(1f))
            // A fatal report has nothing to continue into: onContinue is offered as Quit,
            // next to Restart. An update offers Later (dismisses this notice) and Restart.
            when {
                fatal -> {
                    OneBButton(texts.quit, onClick = onContinue, modifier = Modifier.dialogAction())
                    // Without a restart action, a fatal report offers only Quit.
                    onRestart?.let {
                        OneBButton(
                            texts.restart,
                            style = OneBButtonStyle.Primary,
                            onClick = it,
                            modifier = Modifier.dialogAction(),
                        )
                    }
                }
                // Reached only when not fatal, since the fatal branch is checked first.
                isUpdated -> {
                    OneBButton(texts.later, onClick = onContinue, modifier = Modifier.dialogAction())
                    onRestart?.let {
                        OneBButton(
                            texts.restart,
                            style = OneBButtonStyle.Primary,
                            onClick = it,
                            modifier = Modifier.dialogAction(),
                        )
                    }
                }
                else -> {
                    // After a window reload, Restart is offered next to the primary Continue.
                    if (onRestart != null && kind == CrashReports.Kind.WindowReloaded) {
                        // Restart stays a plain button here so Continue remains the single primary
                        // action.
                        OneBButton(texts.restart, onClick = onRestart, modifier = Modifier.dialogAction())
                    }
                    OneBButton(
                        texts.cont,
                        style = OneBButtonStyle.Primary,
                        onClick = onContinue,
                        modifier = Modifier.dialogAction(),
                    )
                }
            }
        },
    ) {
        OneBText(body)
        Spacer(Modifier.height(12.dp))
        // With no log directory, logsBlock is null and no Open logs button is shown.
        val logsBlock: (@Composable () -> Unit)? = CrashReports.logDir?.let { dir ->
            {
                OneBButton(
                    text = texts.openLogs,
                    style = OneBButtonStyle.Ghost,
                    icon = FluentIcons.folderOpen,
                    onClick = {
                        // Opening the folder runs on a daemon thread; failures are ignored.
                        Thread({
                            // Desktop.getDesktop() and open() can throw when desktop actions are
                            // unsupported or the folder cannot be opened. Running off the UI
                            // thread keeps a slow open from blocking the dialog, and the daemon
                            // flag keeps it from holding the process open on quit.
                            runCatching { Desktop.getDesktop().open(dir.toFile()) }
                        }, "1bmail-open-logs").apply { isDaemon = true }.start()
                    },
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
        OneBDetails(texts.details, details, footer = logsBlock)
    }
}
