package com.zaldera.mail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.cancel
import com.zaldera.mail.ui.resources.done
import com.zaldera.mail.ui.resources.dx1_cant_connect
import com.zaldera.mail.ui.resources.dx1_code_warning
import com.zaldera.mail.ui.resources.dx1_connected_same
import com.zaldera.mail.ui.resources.dx1_connected_text
import com.zaldera.mail.ui.resources.dx1_connected_title
import com.zaldera.mail.ui.resources.dx1_done_oauth
import com.zaldera.mail.ui.resources.dx1_done_passwords
import com.zaldera.mail.ui.resources.dx1_done_text
import com.zaldera.mail.ui.resources.dx1_scan_action
import com.zaldera.mail.ui.resources.dx1_scan_text
import com.zaldera.mail.ui.resources.dx1_scan_title
import com.zaldera.mail.ui.resources.dx1_send_n
import com.zaldera.mail.ui.resources.dx1_sending_text
import com.zaldera.mail.ui.resources.dx1_sending_title
import com.zaldera.mail.ui.resources.dx1_done_title
import com.zaldera.mail.ui.resources.dx1_visible_on
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import kotlinx.coroutines.delay

@Composable
private fun ColumnScope.WifiBody(st: SendToPhoneState) {
    val t = OneBTheme.colors
    // Selected-account count, used for the send label and to enable sending.
    val n = st.selected.size
    when (val p = st.phase) {
        SendToPhoneState.Phase.Idle -> Spinner(28.dp)

        is SendToPhoneState.Phase.Waiting -> {
            QrBox(p.qr, Modifier.padding(top = 2.dp, bottom = 14.dp))
            val title = stringResource(Res.string.dx1_scan_title)
            Title(title)
            val action = stringResource(Res.string.dx1_scan_action)
            val full = stringResource(Res.string.dx1_scan_text, action)
            Body(buildAnnotatedString {
                // Emphasize the action phrase where it appears inside the instruction text.
                val i = full.indexOf(action)
                // If a translation does not contain the action phrase verbatim, the text is shown
                // unstyled rather than split at a bad index.
                if (i < 0) append(full) else {
                    append(full.substring(0, i))
                    withStyle(SpanStyle(color = t.text2, fontWeight = OneBTheme.typography.strong)) {
                        append(action)
                    }
                    // Resumes after the emphasized phrase, so text on both sides is kept.
                    append(full.substring(i + action.length))
                }
            })
            // Live countdown to the session deadline; screenshot mode shows a fixed value.
            var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
            // Keyed on the phase object, so a new Waiting value restarts the ticker. The loop is
            // cancelled when this branch leaves composition, so the endless while does not leak.
            LaunchedEffect(p) {
                while (true) { now = System.currentTimeMillis(); delay(1_000) }
            }
            // Seconds left, floored by integer division and clamped at zero so a passed deadline
            // reads 0:00, not a negative time. For example, 125_400 ms left gives 125, shown as
            // "2:05". With dx1Shot set, the elapsed part cancels and left is always 581, shown as
            // "9:41".
            val left = ((p.deadline - (if (dx1Shot != null) p.deadline - 581_000L else now)) / 1000).coerceAtLeast(0)
            Pill(Modifier.padding(top = 14.dp)) {
                OneBText(
                    "Expires in ${left / 60}:${(left % 60).toString().padStart(2, '0')}",
                    style = OneBTheme.typography.bodySmall.copy(fontWeight = OneBTheme.typography.strong),
                    color = t.text2,
                )
            }
            OneBText(
                stringResource(Res.string.dx1_visible_on, p.computer, p.address),
                Modifier.padding(top = 8.dp),
                style = OneBTheme.typography.caption.copy(fontSize = 12.sp),
                color = t.text4,
                maxLines = 1,
            )
            LinkText(stringResource(Res.string.dx1_cant_connect), Modifier.padding(top = 2.dp)) { st.showHelp() }
        }

        is SendToPhoneState.Phase.Connected -> {
            Hero(Dx1Icons.phone, badge = true)
            Title(stringResource(Res.string.dx1_connected_title, p.device))
            val same = stringResource(Res.string.dx1_connected_same)
            val full = stringResource(Res.string.dx1_connected_text, same)
            Body(buildAnnotatedString {
                // Same emphasis rule as the scan text. A missing phrase falls back to plain text.
                val i = full.indexOf(same)
                if (i < 0) append(full) else {
                    append(full.substring(0, i))
                    withStyle(SpanStyle(color = t.text2, fontWeight = OneBTheme.typography.strong)) {
                        append(same)
                    }
                    append(full.substring(i + same.length))
                }
            })
            CodeDigits(p.code)
            Actions {
                // The send button is disabled while no account is selected, so n is at least 1
                // whenever it can be pressed.
                PrimaryBtn(stringResource(Res.string.dx1_send_n, n), enabled = n > 0) { st.selected.toList() }
                // Cancel only resets the phase to Idle, which renders the spinner branch.
                GhostBtn(stringResource(Res.string.cancel)) { st.phase = SendToPhoneState.Phase.Idle }
            }
            Warn(stringResource(Res.string.dx1_code_warning))
        }

        is SendToPhoneState.Phase.Sending -> {
            Hero(Dx1Icons.phoneArrow)
            // p.count picks the plural form and is also the first format argument, ahead of the
            // device name.
            Title(pluralStringResource(Res.plurals.dx1_sending_title, p.count, p.count, p.device))
            Body(stringResource(Res.string.dx1_sending_text))
            Progress()
            Column(Modifier.width(300.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                st.chosen().forEach { a ->
                    Row(Modifier.height(30.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            // The dot colour is looked up by the enum's ordinal, so reordering
                            // that enum changes which colour each account gets.
                            Box(Modifier.size(8.dp).background(t.account(a.color.ordinal), CircleShape))
                            Spacer(Modifier.width(10.dp))
                            OneBText(
                                a.displayName,
                                Modifier.weight(1f),
                                style = OneBTheme.typography.body,
                                color = t.text2,
                                maxLines = 1,
                            )
                            Spinner(size = 14.dp)
                        }
                    }
                }
            }

        is SendToPhoneState.Phase.Done -> {
            val sent = st.chosen()
            Hero(FluentIcons.checkmarkCircleFilled, 1)
            Title(pluralStringResource(Res.plurals.dx1_done_title, p.count, p.count, p.device))
            // The sentences are joined with single spaces. The OAuth note appears if any sent
            // account uses OAuth. The password note appears only when some non-OAuth account was
            // sent and passwords were not included.
            Body(buildList {
                add(stringResource(Res.string.dx1_done_text))
                if (sent.any { it.usesOAuth }) add(stringResource(Res.string.dx1_done_oauth))
                if (sent.any { !it.usesOAuth } && !st.includePasswords) add(stringResource(Res.string.dx1_done_passwords))
            }.joinToString(" "))
            Pill(Modifier.padding(top = 14.dp)) {
                OneBText("✓ Mail loading on phone", style = OneBTheme.typography.bodySmall, color = t.text3)
            }
            Actions { PrimaryBtn(stringResource(Res.string.done)) { st.done() } }
        }

        is SendToPhoneState.Phase.Failed -> {
            FailedBody(st, p)
        }
    }
}
