/*
 * Builds the file-export step of the send-to-phone settings flow: a password entry with show/hide
 * toggle and a strength meter, a save button that writes the export file, and a closing warning.
 * The password is required only when passwords are included and some chosen account does not use
 * OAuth. Typing clears the "tried" flag, so the required-password error shows only after a click
 * on save with the field empty. The save click resolves its strings during composition and hands
 * them to shareExportAndTrust in a coroutine. Success records a Done.Export on the shared
 * SendToPhoneState.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTextField
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.common.LocalPickerParent
import com.zaldera.mail.ui.main.LocalMainState
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.dx1_file_error
import com.zaldera.mail.ui.resources.dx1_file_hint
import com.zaldera.mail.ui.resources.dx1_file_name
import com.zaldera.mail.ui.resources.dx1_file_password
import com.zaldera.mail.ui.resources.dx1_file_password_optional
import com.zaldera.mail.ui.resources.dx1_file_password_required
import com.zaldera.mail.ui.resources.dx1_file_picker_title
import com.zaldera.mail.ui.resources.dx1_file_save
import com.zaldera.mail.ui.resources.dx1_file_saved
import com.zaldera.mail.ui.resources.dx1_file_text
import com.zaldera.mail.ui.resources.dx1_file_title
import com.zaldera.mail.ui.resources.dx1_file_warning
import com.zaldera.mail.ui.resources.dx1_file_warning_pw
import com.zaldera.mail.ui.resources.dx1_strength_fair
import com.zaldera.mail.ui.resources.dx1_strength_good
import com.zaldera.mail.ui.resources.dx1_strength_strong
import com.zaldera.mail.ui.resources.dx1_strength_weak
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

// File-export section: the password field, its strength meter, the hints and the save button.
@Composable
private fun ColumnScope.FileBody(st: SendToPhoneState) {
    val colors = OneBTheme.colors
    val main = LocalMainState.current
    val parent = LocalPickerParent.current
    val scope = rememberCoroutineScope()
    // The initial value is read once, when this body enters composition, from the JVM system
    // property onebmail.dx1pass; without that property the field starts empty.
    val pass = remember { mutableStateOf(System.getProperty("onebmail.dx1pass") ?: "") }
    val show = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val tried = remember { mutableStateOf(false) }
    // Count of selected entries; it picks the plural form of the save label and blocks export when
    // zero.
    val n = st.selected.size
    // True only when passwords are to be included and at least one chosen account has usesOAuth
    // false.
    val need = st.includePasswords && st.chosen().any { !it.usesOAuth }
    val missing = need && pass.value.isEmpty()
    Hero(SendToPhoneIcons.docLock, enter = true)
    Title(stringResource(Res.string.dx1_file_title))
    Body(stringResource(Res.string.dx1_file_text))
    Column(Modifier.fillMaxWidth().widthIn(max = 400.dp).padding(top = 14.dp)) {
        Row(Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            OneBText(
                stringResource(Res.string.dx1_file_password),
                style = OneBTheme.typography.bodyStrong,
                color = colors.text,
            )
            // The "optional" suffix is shown exactly when no password is needed, the opposite of
            // the required-error condition.
            if (!need) {
                OneBText(
                    " " + stringResource(Res.string.dx1_file_password_optional),
                    style = OneBTheme.typography.body,
                    color = colors.text3,
                )
            }
        }
        OneBTextField(
            pass.value,
            {
                pass.value = it
                // Any edit resets the flag so the required-password error gives way to the meter
                // as soon as the user types.
                if (tried.value) tried.value = false
            },
            Modifier.fillMaxWidth(),
            height = 34.dp,
            isPassword = !show.value,
            trailingIcon = {
                val icon =
                    if (show.value) FluentIcons.eyeOff else FluentIcons.eye
                Box(
                    Modifier.size(34.dp).clip(androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                        .clickable(
                            role = Role.Button,
                            onClickLabel =
                                if (show.value) "Hide" else "Show",
                        ) { show.value = !show.value },
                    contentAlignment = Alignment.Center,
                ) {
                    // The eye icon shows while the text is masked and eyeOff while it is visible;
                    // each click flips show, which also flips isPassword.
                    OneBIcon(icon, colors.text2, 18.dp)
                }
            },
        )
        // Recomputed on every recomposition from the current text; values above zero index the
        // four strength labels.
        val s = SendToPhoneState.strength(pass.value)
        // The error replaces the meter and hint only after a blocked save attempt while the
        // password is still missing.
        if (tried.value && missing) {
            OneBText(
                stringResource(Res.string.dx1_file_password_required),
                style = OneBTheme.typography.caption.copy(fontSize = 12.sp),
                color = colors.danger,
                modifier = Modifier.padding(top = 4.dp),
            )
        } else {
            Column(Modifier.padding(top = 4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Zero gives the neutral color, one danger, two warning, and anything higher
                    // success.
                    val tone =
                        when (s) {
                            0 -> colors.text4
                            1 -> colors.danger
                            2 -> colors.warning
                            else -> colors.success
                        }
                    // Bars numbered up to s take the tone and the rest stay bgPressed; with s = 2,
                    // bars 1–2 use the warning color and bars 3–4 stay pressed.
                    for (b in 1..4) {
                        Box(
                            Modifier.padding(end = 3.dp)
                                .size(28.dp, 4.dp)
                                .background(if (b <= s) tone else colors.bgPressed, RoundedCornerShape(2.dp))
                        )
                    }
                    // With s = 0 no label is shown; otherwise labels[s - 1] is used, so s = 3
                    // selects dx1_strength_good.
                    if (s > 0) {
                        Spacer(Modifier.width(5.dp))
                        val labels =
                            listOf(
                                Res.string.dx1_strength_weak,
                                Res.string.dx1_strength_fair,
                                Res.string.dx1_strength_good,
                                Res.string.dx1_strength_strong,
                            )
                        OneBText(
                            stringResource(labels[s - 1]),
                            style =
                                OneBTheme.typography.caption.copy(
                                    fontSize = 12.sp,
                                    fontWeight = OneBTheme.typography.strong,
                                ),
                            color = tone,
                        )
                    }
                }
                OneBText(
                    stringResource(Res.string.dx1_file_hint),
                    style = OneBTheme.typography.caption.copy(fontSize = 12.sp),
                    color = colors.text3,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
    // These strings are resolved here because stringResource is composable and cannot be called
    // inside the onClick lambda.
    val pick = stringResource(Res.string.dx1_file_picker_title)
    // The ".1bmail" suffix is appended to the localized base name.
    val fname = stringResource(Res.string.dx1_file_name) + ".1bmail"
    val saved = stringResource(Res.string.dx1_file_saved)
    val saveErr = stringResource(Res.string.dx1_file_error)
    Row(
        Modifier.padding(top = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // With n = 3, pluralStringResource chooses the quantity form for 3 and also passes 3 as
        // the format argument.
        OneBButton(
            pluralStringResource(Res.plurals.dx1_file_save, n, n),
            onClick = {
                if (missing) {
                    // Setting tried makes the required-password message appear; nothing else runs
                    // on this click.
                    tried.value = true
                    return@OneBButton
                }
                if (n == 0) return@OneBButton
                busy.value = true
                scope.launch {
                    // The call runs in the composition's coroutine scope, so it is cancelled if
                    // this body leaves composition.
                    val r =
                        shareExportAndTrust(pass.value, pick, fname, parent, st, main)
                    r.onSuccess {
                        // The export count is stored with an empty second argument; the toast is
                        // shown only when the main state is Ready.
                        st.done = Done.Export(n, "")
                        if (main is MainState.Ready) main.toast(ToastKind.INFO, saved)
                    }.onFailure { main.errorOrToast(ToastKind.WARN, it, saveErr) }
                    // Reached after either outcome of the Result, re-enabling the button that busy
                    // disabled.
                    busy.value = false
                }
            },
            style = OneBButtonStyle.Primary,
            leadingIcon = FluentIcons.arrowDownload,
            enabled = n > 0 && !busy.value,
        )
    }
    // When a password is needed, the password warning comes first, separated by a space, followed
    // by the general file warning.
    val warn =
        (if (need) stringResource(Res.string.dx1_file_warning_pw) + " "
        else "") + stringResource(Res.string.dx1_file_warning)
    Warn(warn)
}
