package com.zaldera.mail.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.common.PickerParent
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.dx1_err_try_again
import com.zaldera.mail.ui.resources.dx1_err_use_file
import com.zaldera.mail.ui.resources.dx1_hide_password
import com.zaldera.mail.ui.resources.dx1_show_password
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

// Composable bodies and small callbacks of the send-to-phone screen's failure,
// file-password, account, action, hero, code, pulse and spinner parts.

// ---------------------------------------------------------------------------
// Failure actions
// ---------------------------------------------------------------------------

@Composable
private fun FailedRetry(st: SendToPhoneState) {
    // Keyed on st, so the click lambda is rebuilt only when the state object changes.
    OneBButton(
        text = stringResource(Res.string.dx1_err_try_again),
        onClick = remember(st) { { st.start() } },
        style = OneBButtonStyle.Primary,
        leadingIcon = FluentIcons.arrowSync,
    )
}

@Composable
private fun FailedActions(st: SendToPhoneState) {
    OneBButton(
        text = stringResource(Res.string.dx1_err_try_again),
        onClick = remember(st) { { st.start() } },
        style = OneBButtonStyle.Primary,
        leadingIcon = FluentIcons.arrowSync,
    )
    OneBButton(
        text = stringResource(Res.string.dx1_err_use_file),
        onClick = remember(st) { { st.showFile() } },
        style = OneBButtonStyle.Subtle,
        leadingIcon = FluentIcons.document,
    )
}

// ---------------------------------------------------------------------------
// File body callbacks
// ---------------------------------------------------------------------------

// A new password clears the earlier save attempt.
private fun onPasswordChanged(pass: MutableState<String>, tried: MutableState<Boolean>, it: String) {
    pass.value = it
    tried.value = false
}

// Trailing icon of the password field: toggles password visibility.
@Composable
private fun PasswordToggle(show: MutableState<Boolean>) {
    OneBIconButton(
        icon = if (show.value) FluentIcons.eyeOff else FluentIcons.eye,
        contentDescription = stringResource(
            if (show.value) Res.string.dx1_hide_password else Res.string.dx1_show_password
        ),
        onClick = remember { { show.value = !show.value } },
        size = 28.dp,
        iconSize = 16.dp,
    )
}

// Marks the save as tried and starts the file save unless something is missing,
// nothing is selected or a save is already running.
private fun submitFile(
    missing: Boolean,
    n: Int,
    scope: CoroutineScope,
    tried: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    title: String,
    fileName: String,
    parent: PickerParent,
    st: SendToPhoneState,
    main: MainState,
    savedText: String,
    errorText: String,
    pass: MutableState<String>,
) {
    // Tried stays true even when no save starts; here only a password change resets it.
    tried.value = true
    if (!missing && n != 0 && !busy.value) {
        // Busy is set before the coroutine starts, so a second submit in the same frame finds it
        // true and starts no second save.
        busy.value = true
        scope.launch {
            try {
                // The password is read when the coroutine runs, not when submit was called.
                st.saveFile(parent, title, fileName, pass.value, main, savedText, errorText)
            } finally {
                // Clears busy even when saveFile throws or the scope is cancelled, so the form
                // never stays locked.
                busy.value = false
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Helpers
// ---------------------------------------------------------------------------

private fun accountName(it: Account): CharSequence = it.displayName

private fun includePasswordsChanged(st: SendToPhoneState, it: Boolean) { st.includePasswords = it }
// Dispatch the account toggle only when the row is not locked.
private fun toggleUnlessLocked(locked: Boolean, onToggle: () -> Unit, @Suppress("UNUSED_PARAMETER") checked: Boolean) {
    // The checked value is ignored, so onToggle must flip the state itself.
    if (!locked) onToggle()
}

// Runs the action content inside the FlowRow scope.
@androidx.compose.runtime.Composable
private fun actionsContent(content: @androidx.compose.runtime.Composable () -> Unit, @Suppress("UNUSED_PARAMETER") scope: androidx.compose.foundation.layout.FlowRowScope) { content() }
/**
 * The radius is 3dp larger than half the smaller side, so the circle spills past the drawing
 * bounds.
 */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawHeroBackground(colors: OneBColors, @Suppress("UNUSED_PARAMETER") drawScope: androidx.compose.ui.graphics.drawscope.DrawScope) { drawCircle(color = colors.bgCard, radius = size.minDimension / 2 + 3.dp.toPx()) }
/**
 * Groups the code in threes for screen readers: "123456" is read as "123 456", and "1234567" as
 * "123 456 7".
 */
private fun androidx.compose.ui.semantics.SemanticsPropertyReceiver.describeCode(code: String, @Suppress("UNUSED_PARAMETER") semantics: androidx.compose.ui.semantics.SemanticsPropertyReceiver) { contentDescription = code.chunked(3).joinToString(" ") }
/**
 * The ring grows and fades as k rises: at k = 0 it has alpha 0.8 and radius half the smaller side,
 * at k = 0.5 alpha 0.4 and 1.6 times that, at k = 1 alpha 0 and 2.2 times.
 */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawPulse(colors: OneBColors, k: androidx.compose.runtime.State<Float>, @Suppress("UNUSED_PARAMETER") drawScope: androidx.compose.ui.graphics.drawscope.DrawScope) { drawCircle(color = colors.accent.copy(alpha = 0.8f * (1 - k.value)), radius = size.minDimension / 2 * (1f + 1.2f * k.value), style = Stroke(2.dp.toPx())) }
/**
 * A 270° sweep leaves a 90° gap, and the start angle from a turns it.
 */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawSpinner(colors: OneBColors, a: androidx.compose.runtime.State<Float>, @Suppress("UNUSED_PARAMETER") drawScope: androidx.compose.ui.graphics.drawscope.DrawScope) { drawArc(color = colors.accent, startAngle = a.value, sweepAngle = 270f, useCenter = false, style = Stroke(width = 2.dp.toPx(), cap = androidx.compose.ui.graphics.StrokeCap.Round)) }
