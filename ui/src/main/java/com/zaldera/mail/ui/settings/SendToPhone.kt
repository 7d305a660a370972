/*
 * Builds the Compose screens that send mail accounts from this computer to a phone, either live
 * over the local network through a QR code and a pairing code, or as a password-protected export
 * file. SendToPhonePage creates one SendToPhoneState, starts it through a DisposableEffect and
 * stops it on dispose. It then lays out a MainCard beside the AccountsColumn, with a SecurityStrip
 * below. MainCard builds a string key from the state's mode and phase, and AnimatedContent uses
 * that key to swap between FileBody and WifiBody. The bodies call back into the state (start,
 * confirm, reject, showFile, toggle, includePasswords), and the state's next phase recomposes the
 * card. System properties whose names begin with onebmail. can select preview phases, a preset
 * password, a password switch and a QR output path.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.accounts.transfer.ExportFile
import com.zaldera.mail.designsystem.OneBElevation
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.animateFraction
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.fluentShadow
import com.zaldera.mail.designsystem.focusRing
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.dx1_mode_file
import com.zaldera.mail.ui.resources.dx1_mode_wifi
import org.jetbrains.compose.resources.stringResource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.widthIn
import com.zaldera.mail.ui.resources.dx1_back_to_pairing
import com.zaldera.mail.ui.resources.dx1_connect_another
import com.zaldera.mail.ui.resources.dx1_err_expired_text
import com.zaldera.mail.ui.resources.dx1_err_expired_title
import com.zaldera.mail.ui.resources.dx1_err_closed_text
import com.zaldera.mail.ui.resources.dx1_err_closed_title
import com.zaldera.mail.ui.resources.dx1_err_mismatch_text
import com.zaldera.mail.ui.resources.dx1_err_mismatch_title
import com.zaldera.mail.ui.resources.dx1_err_nonet_text
import com.zaldera.mail.ui.resources.dx1_err_nonet_title
import com.zaldera.mail.ui.resources.dx1_err_net_text
import com.zaldera.mail.ui.resources.dx1_err_net_title
import com.zaldera.mail.ui.resources.dx1_err_net_wifi
import com.zaldera.mail.ui.resources.dx1_err_net_wifi_sub
import com.zaldera.mail.ui.resources.dx1_err_net_fw
import com.zaldera.mail.ui.resources.dx1_err_net_fw_sub
import com.zaldera.mail.ui.resources.dx1_err_net_vpn
import com.zaldera.mail.ui.resources.dx1_err_net_vpn_sub
import com.zaldera.mail.ui.resources.dx1_retry
import com.zaldera.mail.ui.resources.dx1_try_again
import com.zaldera.mail.ui.settings.SendToPhoneState.Failure
import com.zaldera.mail.ui.settings.SendToPhoneState.Phase
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBTextField
import com.zaldera.mail.ui.common.LocalPickerParent
import com.zaldera.mail.ui.main.LocalMainState
import com.zaldera.mail.ui.main.MainState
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
import androidx.compose.foundation.border
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.designsystem.OneBSwitch
import com.zaldera.mail.ui.resources.dx1_accounts_to_send
import com.zaldera.mail.ui.resources.dx1_include_passwords
import com.zaldera.mail.ui.resources.dx1_include_passwords_none
import com.zaldera.mail.ui.resources.dx1_include_passwords_sub
import com.zaldera.mail.ui.resources.dx1_n_of_m
import com.zaldera.mail.ui.resources.dx1_side_hint
import androidx.compose.ui.graphics.lerp
import com.zaldera.mail.designsystem.OneBCheckbox
import com.zaldera.mail.ui.resources.dx1_note_oauth
import com.zaldera.mail.ui.resources.dx1_note_pw_asked
import com.zaldera.mail.ui.resources.dx1_note_pw_included
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import com.zaldera.mail.ui.resources.dx1_sec_e2e
import com.zaldera.mail.ui.resources.dx1_sec_e2e_sub
import com.zaldera.mail.ui.resources.dx1_sec_file_delete
import com.zaldera.mail.ui.resources.dx1_sec_file_delete_sub
import com.zaldera.mail.ui.resources.dx1_sec_file_e2e_sub
import com.zaldera.mail.ui.resources.dx1_sec_file_stay
import com.zaldera.mail.ui.resources.dx1_sec_file_stay_sub
import com.zaldera.mail.ui.resources.dx1_sec_net
import com.zaldera.mail.ui.resources.dx1_sec_net_sub
import com.zaldera.mail.ui.resources.dx1_sec_once
import com.zaldera.mail.ui.resources.dx1_sec_once_sub
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBLogo
import androidx.compose.ui.graphics.drawscope.Stroke
import com.zaldera.mail.ui.resources.dx1_entry_text
import com.zaldera.mail.ui.resources.dx1_entry_title
import com.zaldera.mail.ui.resources.dx1_send_to_phone
import androidx.compose.foundation.layout.RowScope
import com.zaldera.mail.ui.resources.dx1_closes_in
import com.zaldera.mail.ui.resources.dx1_done
import com.zaldera.mail.ui.resources.dx1_done_closed
import com.zaldera.mail.ui.resources.dx1_err_new_code
import com.zaldera.mail.ui.resources.dx1_err_restart
import com.zaldera.mail.ui.resources.dx1_send_another
import com.zaldera.mail.ui.resources.dx1_send_no
import com.zaldera.mail.ui.resources.dx1_send_yes
import com.zaldera.mail.ui.resources.dx1_waiting
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.resources.dx1_back
import com.zaldera.mail.ui.resources.dx1_lead
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import com.zaldera.mail.ui.resources.dx1_step_code
import com.zaldera.mail.ui.resources.dx1_step_done
import com.zaldera.mail.ui.resources.dx1_step_scan
import com.zaldera.mail.ui.resources.dx1_step_send
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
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
import kotlinx.coroutines.delay
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import com.zaldera.mail.designsystem.OneBMotion
import androidx.compose.runtime.MutableState
import com.zaldera.mail.ui.common.PickerParent
import com.zaldera.mail.ui.resources.dx1_err_try_again
import com.zaldera.mail.ui.resources.dx1_err_use_file
import com.zaldera.mail.ui.resources.dx1_hide_password
import com.zaldera.mail.ui.resources.dx1_show_password

/**
 * Composition local that holds an optional callback for opening the send-to-phone page; it is null
 * wherever no provider supplies one, so readers must handle the absent case.
 */
val LocalOpenSendToPhone = staticCompositionLocalOf<(() -> Unit)?> { null }

/** Value of the `onebmail.dx1` system property, or null when it is unset or blank. */
fun sendToPhoneShot(): String? =
    System.getProperty("onebmail.dx1")?.takeIf { it.isNotBlank() }

/**
 * Builds the label passed to SendToPhoneState.of when the page creates its state, from a fixed app
 * name and an OS family chosen by the os.name prefix.
 */
private fun getAppLabel(): String {
    // A missing os.name becomes the empty string, which matches neither prefix and so is reported
    // as Linux; any other system that is neither Windows nor Mac is also labelled Linux.
    val sys = System.getProperty("os.name").orEmpty().let {
        when {
            it.startsWith("Windows") -> "Windows"
            it.startsWith("Mac") -> "macOS"
            else -> "Linux"
        }
    }
    // The OS family goes in parentheses at the end; on a Mac, for example, the label ends in
    // (macOS).
    return "1B Mail 0.1.7 ($sys)"
}

// ─────────────────────────────────────────────────────────────────────────
// Section 1 — Mode switch (Wi-Fi ↔ file)
// ─────────────────────────────────────────────────────────────────────────

@Composable
private fun ModeSwitch(file: Boolean, onSelect: (Boolean) -> Unit) {
    // Two-segment toggle between Wi-Fi and file mode. file is true while file mode is active, and
    // onSelect receives the clicked segment's Boolean, false for Wi-Fi and true for file, even
    // when that segment is already selected.
    val c = OneBTheme.colors
    // The same 2 dp serves as outer padding and as the gap between segments, so the selected
    // segment's card sits 2 dp inside the pressed-colour track on every side.
    val pad = 2.dp
    Row(
        Modifier
            .fillMaxWidth()
            .background(c.bgPressed, OneBShapes.m)
            .padding(pad),
        horizontalArrangement = Arrangement.spacedBy(pad),
        verticalAlignment = Alignment.Top
    ) {
        // Each pair holds a segment's mode value and its label; the list order puts Wi-Fi on the
        // left and file on the right.
        listOf(
            false to Res.string.dx1_mode_wifi,
            true to Res.string.dx1_mode_file
        ).forEach { (value, label) ->
            val src = rememberSource()
            // ist is derived from the same src that fluentClickable gets below, so the focus ring
            // reacts to this segment's own interactions.
            val ist = rememberInteraction(src)
            // sel animates toward 1 when this segment is the chosen mode and toward 0 when it is
            // not; the shadow, background, icon tint and label colour all blend by it, so both
            // segments cross-fade together.
            val sel = animateFraction(value == file, OneBTheme.motion.normal, "dx1Seg")
            // The shadow modifier is added only while sel is above 0.01, scaled by sel, so a fully
            // deselected segment skips it entirely while a fading one still shows a weaker shadow.
            Row(
                modifier = Modifier
                    .weight(1f).height(30.dp)
                    .then(if (sel > 0.01f) Modifier.fluentShadow(OneBElevation.Sh2, c.isDark, 3.dp, sel)
                          else Modifier)
                    .background(androidx.compose.ui.graphics.lerp(Color.Transparent, c.bgCard, sel),
                        RoundedCornerShape(3.dp))
                    .focusRing(ist, RoundedCornerShape(3.dp))
                    .fluentClickable(src) { onSelect(value) },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Wi-Fi shows a QR glyph and file shows a document glyph; the icon has no content
                // description because the label next to it names the mode.
                OneBIcon(
                    icon = if (value) FluentIcons.document else SendToPhoneIcons.qrCode,
                    contentDescription = null,
                    size = 16.dp,
                    tint = androidx.compose.ui.graphics.lerp(c.text3, c.text, sel)
                )
                Spacer(Modifier.width(6.dp))
                // Only the chosen segment's label is bold, and the weight switches at once, while
                // its colour still blends from text2 to text with sel.
                OneBText(
                    stringResource(label),
                    style = OneBTheme.typography.body.copy(
                        fontWeight = if (value == file) OneBTheme.typography.strong
                                     else androidx.compose.ui.text.font.FontWeight.Normal
                    ),
                    color = androidx.compose.ui.graphics.lerp(c.text2, c.text, sel),
                    maxLines = 1
                )
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────
// Section 2 — Wi-Fi mode (QR + step guide)
// ─────────────────────────────────────────────────────────────────────────

@Composable
private fun StepRow(index: Int, text: String) {
    // Draws one guide line: the index printed inside an 18 dp pressed-colour circle, followed by
    // the caption text; the index is shown as given, with no range check.
    val c = OneBTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(18.dp).background(c.bgPressed, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            OneBText("$index", style = OneBTheme.typography.captionSmall, color = c.text2)
        }
        Spacer(Modifier.width(12.dp))
        OneBText(text, style = OneBTheme.typography.caption, color = c.text)
    }
}

/**
 * Picks the failure layout for p.failure: an icon, a title, a text and a button that calls
 * st.start() to begin a new pairing. Because the when is an expression body over the failure, it
 * must be exhaustive, so the compiler rejects any new Failure value until it gets a branch here.
 */
@Composable
private fun ColumnScope.FailedBody(st: SendToPhoneState, p: Phase.Failed) = when (p.failure) {
    Failure.MISMATCH -> {
        Hero(FluentIcons.shieldDismiss, tone = 2)
        Title(stringResource(Res.string.dx1_err_mismatch_title))
        // The mismatch text is formatted with p.device, the device stored in the failed phase;
        // debugShot builds this phase with a device name.
        Body(stringResource(Res.string.dx1_err_mismatch_text, p.device))
        // This retry button uses the default button style, while the other failure buttons are
        // Primary.
        Actions { OneBButton(stringResource(Res.string.dx1_retry), { st.start() }) }
    }
    Failure.EXPIRED -> {
        Hero(SendToPhoneIcons.timer, tone = 2)
        Title(stringResource(Res.string.dx1_err_expired_title))
        Body(stringResource(Res.string.dx1_err_expired_text))
        Actions { OneBButton(stringResource(Res.string.dx1_connect_another), { st.start() }, style = OneBButtonStyle.Primary) }
    }
    Failure.CLOSED -> {
        Hero(FluentIcons.plugDisconnected, tone = 2)
        Title(stringResource(Res.string.dx1_err_closed_title))
        Body(stringResource(Res.string.dx1_err_closed_text))
        Actions { OneBButton(stringResource(Res.string.dx1_back_to_pairing), { st.start() }, style = OneBButtonStyle.Primary) }
    }
    Failure.UNREACHABLE, Failure.NO_NETWORK -> {
        // Both network failures share one layout, and noNet only swaps the title and text strings
        // between the two cases.
        val noNet = p.failure == Failure.NO_NETWORK
        Hero(FluentIcons.plugDisconnected, tone = 2)
        Title(stringResource(if (noNet) Res.string.dx1_err_nonet_title else Res.string.dx1_err_net_title))
        Body(stringResource(if (noNet) Res.string.dx1_err_nonet_text else Res.string.dx1_err_net_text))
        // The list of three likely causes (Wi-Fi, firewall, VPN) appears only for UNREACHABLE,
        // capped at 400 dp wide.
        if (!noNet) {
            Column(Modifier.padding(top = 14.dp).widthIn(max = 400.dp)) {
                Cause(SendToPhoneIcons.wifi, stringResource(Res.string.dx1_err_net_wifi), stringResource(Res.string.dx1_err_net_wifi_sub))
                Cause(FluentIcons.shield, stringResource(Res.string.dx1_err_net_fw), stringResource(Res.string.dx1_err_net_fw_sub))
                Cause(FluentIcons.globe, stringResource(Res.string.dx1_err_net_vpn), stringResource(Res.string.dx1_err_net_vpn_sub))
            }
        }
        Actions { OneBButton(stringResource(Res.string.dx1_try_again), { st.start() }, style = OneBButtonStyle.Primary) }
    }
}

// Draws an icon beside a title with a smaller subtitle below it.
@Composable
private fun Cause(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, sub: String) {
    val c = OneBTheme.colors
    // Top alignment plus 2 dp of top padding on the icon lines the icon up with the title's first
    // line, not with the middle of both lines.
    Row(Modifier.padding(vertical = 5.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        OneBIcon(icon, null, modifier = Modifier.padding(top = 2.dp), size = 16.dp, tint = c.text3)
        Spacer(Modifier.width(10.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            OneBText(title, style = OneBTheme.typography.body, color = c.text2)
            OneBText(sub, style = OneBTheme.typography.caption.copy(fontSize = 12.sp), color = c.text3)
        }
    }
}

// File-export section: the password field, its strength meter, the hints and the save button.
@Composable
private fun ColumnScope.FileBody(st: SendToPhoneState) {
    val colors = OneBTheme.colors
    val main = LocalMainState.current
    val parent = LocalPickerParent.current
    val scope = rememberCoroutineScope()
    // The password starts from the onebmail.dx1pass system property when that property is set,
    // otherwise empty; remember keeps typed text across recompositions, but the value resets when
    // FileBody leaves composition, for example after switching to Wi-Fi.
    val pass = remember { mutableStateOf(System.getProperty("onebmail.dx1pass") ?: "") }
    // show is the visibility flag shared with PasswordToggle; while it is false the field masks
    // its text.
    val show = remember { mutableStateOf(false) }
    // busy is true while a save runs; it disables the save button and is cleared in submitFile's
    // finally block, even if the export throws.
    val busy = remember { mutableStateOf(false) }
    // tried records a save attempt, so the required-password error appears only after save was
    // pressed, and any edit hides it again.
    val tried = remember { mutableStateOf(false) }
    val n = st.selected.size
    // A password is needed only when passwords are included and at least one chosen account is not
    // OAuth; with only OAuth accounts, or with passwords excluded, it stays optional.
    val need = st.includePasswords && st.chosen().any { !it.usesOAuth }
    // missing is what blocks submitFile. For example, includePasswords true, one chosen password
    // account and an empty field give need true and missing true.
    val missing = need && pass.value.isEmpty()
    Hero(SendToPhoneIcons.docLock)
    Title(stringResource(Res.string.dx1_file_title))
    Body(stringResource(Res.string.dx1_file_text))
    Column(Modifier.fillMaxWidth().widthIn(max = 400.dp).padding(top = 14.dp)) {
        Row(Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            OneBText(
                stringResource(Res.string.dx1_file_password),
                style = OneBTheme.typography.bodyStrong,
                color = colors.text,
            )
            // The optional suffix appears only when no password is needed, and it starts with a
            // space so it reads as part of the label.
            if (!need) {
                OneBText(
                    " " + stringResource(Res.string.dx1_file_password_optional),
                    style = OneBTheme.typography.body,
                    color = colors.text3,
                )
            }
        }
        // The field masks input while show is false. Edits write pass directly, and a shown
        // required-password error is hidden by resetting tried, which is written only when it is
        // currently true.
        OneBTextField(
            pass.value,
            {
                pass.value = it
                if (tried.value) tried.value = false
            },
            Modifier.fillMaxWidth(),
            height = 34.dp,
            password = !show.value,
            trailing = { PasswordToggle(show) },
        )
        // Strength level from SendToPhoneState.strength; the meter below treats 0 as an empty
        // field and 1 to 4 as weak to strong.
        val s = SendToPhoneState.strength(pass.value)
        // The error replaces the meter only after a save attempt while a needed password is still
        // empty.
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
                    // Bar colour by level: 0 neutral, 1 danger, 2 warning, and 3 or higher
                    // success.
                    val tone =
                        when (s) {
                            0 -> colors.text4
                            1 -> colors.danger
                            2 -> colors.warning
                            else -> colors.success
                        }
                    // Four bars fill from the left up to the level. For s = 2 the first two bars
                    // take the warning colour and the last two stay in the pressed grey.
                    for (b in 1..4) {
                        Box(
                            Modifier.padding(end = 3.dp)
                                .size(28.dp, 4.dp)
                                .background(if (b <= s) tone else colors.bgPressed, RoundedCornerShape(2.dp))
                        )
                    }
                    // Level 0 shows empty bars and no label; otherwise labels[s - 1] maps 1 to
                    // weak through 4 to strong, so s = 3 shows the good label in the success
                    // colour.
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
    // These texts are resolved here during composition because submitFile runs from a click
    // handler outside composition and receives them only as plain strings.
    val pick = stringResource(Res.string.dx1_file_picker_title)
    // The export file extension is appended to the localised base name and is not translated.
    val fname = stringResource(Res.string.dx1_file_name) + "." + ExportFile.EXTENSION
    val saved = stringResource(Res.string.dx1_file_saved)
    val saveErr = stringResource(Res.string.dx1_file_error)
    Row(
        Modifier.padding(top = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // n both selects the plural form and fills in the number. The button is enabled only with
        // at least one selected account and no save in progress, and its click passes the current
        // missing flag and all resolved texts to submitFile.
        OneBButton(
            pluralStringResource(Res.plurals.dx1_file_save, n, n),
            onClick = { submitFile(missing, n, scope, tried, busy, pick, fname, parent, st, main, saved, saveErr, pass) },
            style = OneBButtonStyle.Primary,
            icon = FluentIcons.arrowDownload,
            enabled = n > 0 && !busy.value,
        )
    }
    // When a password is needed, the password warning comes first and the general file warning
    // follows, separated by one space; otherwise only the general warning is shown.
    val warn =
        (if (need) stringResource(Res.string.dx1_file_warning_pw) + " "
        else "") + stringResource(Res.string.dx1_file_warning)
    Warn(warn)
}

/**
 * Lists every account with a checkbox, a selected-of-total header and the include-passwords
 * switch. All edits go to st through toggle and includePasswords, and locked blocks changes and
 * fades the option texts.
 */
@Composable
private fun AccountsColumn(st: SendToPhoneState, accounts: List<Account>, modifier: Modifier) {
    val colors = OneBTheme.colors
    val locked = st.locked
    // Locked state dims the password option's texts.
    val dim = if (locked) 0.6f else 1f
    Column(modifier) {
        Row(Modifier.padding(top = 2.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OneBText(
                stringResource(Res.string.dx1_accounts_to_send),
                Modifier.weight(1f),
                style = OneBTheme.typography.bodyStrong,
                color = colors.text,
            )
            // Header counter: the size of the selection over the number of listed accounts; for
            // example 2 and 5 fill the n-of-m text.
            OneBText(
                stringResource(Res.string.dx1_n_of_m, st.selected.size, accounts.size),
                style = OneBTheme.typography.caption.copy(fontSize = 12.sp),
                color = colors.text3,
            )
        }
        // Each row is checked when its id is in st.selected, and clicking it toggles that id in
        // the state.
        for (a in accounts) {
            AccountRow(a, a.id in st.selected, st.includePasswords, locked) { st.toggle(a.id) }
        }
        // Accounts that sign in with a password rather than OAuth.
        val pw = accounts.filter { !it.usesOAuth }
        Row(
            Modifier
                .padding(top = 4.dp)
                .fillMaxWidth()
                .background(colors.bgSubtle, OneBShapes.xl)
                .border(1.dp, colors.strokeSubtle, OneBShapes.xl)
                .padding(horizontal = 12.dp, vertical = 10.dp)
        ) {
            Column(Modifier.weight(1f)) {
                OneBText(
                    stringResource(Res.string.dx1_include_passwords),
                    style = OneBTheme.typography.bodyStrong,
                    color = colors.text.copy(alpha = dim),
                )
                OneBText(
                    if (pw.isEmpty()) {
                        stringResource(Res.string.dx1_include_passwords_none)
                    } else {
                        // Password accounts are named by email, joined with a comma and a space;
                        // two such accounts give their two addresses in list order.
                        stringResource(Res.string.dx1_include_passwords_sub, pw.joinToString(", ") { it.email })
                    },
                    Modifier.padding(top = 1.dp),
                    style = OneBTheme.typography.caption,
                    color = colors.text3.copy(alpha = dim),
                )
            }
            Spacer(Modifier.width(10.dp))
            // The switch is enabled only while not locked and while at least one password account
            // exists; with none, includePasswords keeps whatever value it already had.
            OneBSwitch(
                st.includePasswords,
                { st.includePasswords = it },
                Modifier.padding(top = 2.dp),
                !locked && pw.isNotEmpty(),
            )
        }
        OneBText(
            stringResource(Res.string.dx1_side_hint),
            Modifier.padding(start = 2.dp, top = 8.dp),
            style = OneBTheme.typography.caption,
            color = colors.text3,
        )
    }
}

/**
 * Draws one selectable account card with a checkbox, a colour dot, the name, the email and a note
 * on how its credentials are handled, blending toward the accent tint as on animates from 0 to 1.
 */
@Composable
private fun AccountRow(
    a: Account, on: Boolean, passwords: Boolean, locked: Boolean, onToggle: () -> Unit,
) {
    val c = OneBTheme.colors
    val src = rememberSource()
    val ist = rememberInteraction(src)
    val sel = animateFraction(on, OneBTheme.motion.fast, "dx1Acc")
    // The background is two blends. First the card colour moves toward subtle by the hover
    // fraction, then the result moves toward a 45 % accent tint by sel. A fully selected row
    // therefore ignores hover, and an unselected row shows only the hover blend.
    val bg = lerp(lerp(c.bgCard, c.bgSubtle, ist.hover), lerp(c.bgCard, c.accentTint, 0.45f), sel)
    val dim = if (locked) 0.6f else 1f
    // While locked, fluentClickable is disabled and the checkbox callback also checks locked, so
    // neither the row nor the box can toggle the account.
    Row(
        Modifier.padding(bottom = 6.dp).fillMaxWidth().background(bg, OneBShapes.l)
            .border(1.dp, lerp(c.strokeSubtle, c.accentStroke, sel), OneBShapes.l)
            .focusRing(ist, OneBShapes.l)
            .fluentClickable(src, !locked, onToggle)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBCheckbox(checked = on, onCheckedChange = { if (!locked) onToggle() })
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot colour is looked up in the theme's account palette by the ordinal of the
                // account's colour, and faded by dim like the texts.
                Box(Modifier.size(8.dp).background(c.account(a.color.ordinal).copy(alpha = dim), CircleShape))
                Spacer(Modifier.width(7.dp))
                OneBText(
                    a.displayName,
                    style = OneBTheme.typography.bodyStrong,
                    color = c.text.copy(alpha = dim),
                    maxLines = 1,
                )
            }
            Column(Modifier.padding(start = 15.dp)) {
                OneBText(
                    a.email,
                    style = OneBTheme.typography.caption.copy(fontSize = 12.sp),
                    color = c.text3.copy(alpha = dim),
                    maxLines = 1,
                )
                // How the account's credentials travel: OAuth, included password, or asked on the phone.
                val (icon, text, tint) = when {
                    // OAuth is checked first, so an OAuth account shows the provider note even
                    // when passwords are included.
                    a.usesOAuth -> Triple(
                        FluentIcons.key,
                        stringResource(Res.string.dx1_note_oauth, a.oauthName),
                        c.text3,
                    )
                    // A password account gets the warning-tinted lock note while passwords is
                    // true, and the neutral key note otherwise.
                    passwords -> Triple(
                        FluentIcons.lockClosed,
                        stringResource(Res.string.dx1_note_pw_included),
                        c.warning,
                    )
                    else -> Triple(
                        FluentIcons.key,
                        stringResource(Res.string.dx1_note_pw_asked),
                        c.text3,
                    )
                }
                Row(Modifier.padding(top = 2.dp)) {
                    OneBIcon(icon, null, Modifier.padding(top = 2.dp), 12.dp, tint.copy(alpha = dim))
                    Spacer(Modifier.width(4.dp))
                    OneBText(
                        text,
                        style = OneBTheme.typography.caption.copy(fontSize = 12.sp),
                        color = tint.copy(alpha = dim),
                        maxLines = 2,
                    )
                }
            }
        }
    }
}

// Draws the security notice strip, with one tile of icon and text per item.
@Composable
private fun SecurityStrip(file: Boolean) {
    // file selects the tiles for export mode. Both lists use the same lock, Wi-Fi and timer icons
    // and share the first title; only the other titles and the subtitles differ.
    val c = OneBTheme.colors
    val items = if (file)
        listOf(
            Triple(FluentIcons.lockClosed, Res.string.dx1_sec_e2e, Res.string.dx1_sec_file_e2e_sub),
            Triple(SendToPhoneIcons.wifi, Res.string.dx1_sec_file_stay, Res.string.dx1_sec_file_stay_sub),
            Triple(SendToPhoneIcons.timer, Res.string.dx1_sec_file_delete, Res.string.dx1_sec_file_delete_sub),
        )
    else
        listOf(
            Triple(FluentIcons.lockClosed, Res.string.dx1_sec_e2e, Res.string.dx1_sec_e2e_sub),
            Triple(SendToPhoneIcons.wifi, Res.string.dx1_sec_net, Res.string.dx1_sec_net_sub),
            Triple(SendToPhoneIcons.timer, Res.string.dx1_sec_once, Res.string.dx1_sec_once_sub),
        )
    // IntrinsicSize.Min height, together with fillMaxHeight on each tile, makes all three tiles as
    // tall as the tallest one, so a longer text in one tile does not leave the others short.
    Row(
        modifier = Modifier.padding(top = 14.dp).fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        items.forEach { (glyph, title, sub) ->
            Row(
                modifier = Modifier
                    .weight(1f).fillMaxHeight()
                    .background(c.bgSubtle, OneBShapes.l)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Every tile icon is tinted with the success colour.
                OneBIcon(glyph, null, Modifier.padding(top = 1.dp), 16.dp, c.success)
                Spacer(Modifier.width(8.dp))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    OneBText(stringResource(title), style = OneBTheme.typography.caption.copy(fontWeight = OneBTheme.typography.strong, fontSize = 12.sp), color = c.text2)
                    OneBText(stringResource(sub), style = OneBTheme.typography.caption.copy(fontSize = 12.sp), color = c.text3)
                }
            }
        }
    }
}

/**
 * Lays out buttons in a centred FlowRow with 8 dp gaps in both directions, so buttons wrap onto a
 * new line when the card is too narrow.
 */
@Composable
private fun Actions(content: @Composable () -> Unit) {
    FlowRow(
        modifier = Modifier.padding(top = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        content()
    }
}

@Composable
private fun Title(text: String) {
    OneBText(
        text = text,
        modifier = Modifier.padding(bottom = 4.dp),
        style = OneBTheme.typography.subtitle.copy(textAlign = TextAlign.Center),
        color = OneBTheme.colors.text,
    )
}

/**
 * Plain-text overload that wraps the string in an AnnotatedString and hands it to the styled Body.
 */
@Composable
private fun Body(text: String) = Body(AnnotatedString(text))

/**
 * Centred, muted body text, capped at 380 dp wide so long texts wrap inside the card.
 */
@Composable
private fun Body(text: AnnotatedString) {
    OneBText(
        text = text,
        modifier = Modifier.widthIn(max = 380.dp),
        style = OneBTheme.typography.body.copy(textAlign = TextAlign.Center),
        color = OneBTheme.colors.text3,
    )
}

/**
 * Draws the round icon header. tone 1 uses success colours, 2 uses danger colours, and any other
 * value uses accent colours; small shrinks the circle from 64 to 48 dp and the icon from 30 to 24
 * dp.
 */
@Composable
private fun Hero(icon: ImageVector, tone: Int = 0, badge: Boolean = false, small: Boolean = false) {
    val colors = OneBTheme.colors
    val (bg, fg) = when (tone) {
        1 -> colors.successTint to colors.success
        2 -> colors.dangerTint to colors.danger
        else -> colors.accentTint to colors.accentText
    }
    val size = if (small) 48.dp else 64.dp
    Box(modifier = Modifier.padding(top = if (small) 0.dp else 2.dp, bottom = if (small) 10.dp else 12.dp).size(size),
        contentAlignment = Alignment.TopStart) {
        Box(modifier = Modifier.size(size).background(bg, CircleShape), contentAlignment = Alignment.Center) {
            OneBIcon(icon, null, tint = fg, size = if (small) 24.dp else 30.dp)
        }
        if (badge) {
            // The badge sits at the bottom-end corner, pushed 2 dp outward. Its drawBehind lambda
            // is remembered per colors, so it is rebuilt only when the theme colours change, and
            // it paints the ring before the green disc is filled on top.
            Box(modifier = Modifier.align(Alignment.BottomEnd).offset(2.dp, 2.dp).size(22.dp)
                .drawBehind(remember<DrawScope.() -> Unit>(colors) {
                    {
                        // ring in app background
                        drawHeroBackground(colors, this)
                    }
                })
                .background(colors.success, CircleShape),
                contentAlignment = Alignment.Center) {
                OneBIcon(FluentIcons.checkmark, null, tint = Color.White, size = 14.dp)
            }
        }
    }
}

/** Code display: each digit in a bordered box, with a wider gap before the fourth digit. */
@Composable
private fun CodeDigits(code: String) {
    // Each character of code gets its own box, so a code of any length is shown; the spacing rule
    // below is based only on position.
    val colors = OneBTheme.colors
    Row(
        modifier = Modifier
            .padding(top = 16.dp, bottom = 6.dp)
            .semantics {
                // Screen readers get the characters separated by spaces, so the code is read one
                // digit at a time; a six-character code becomes six tokens with five spaces.
                contentDescription = code.toList().joinToString(" ")
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // For six characters this gives three boxes, a 16 dp gap, then three more, with 6 dp
        // between the other boxes; index 0 gets no spacer.
        code.forEachIndexed { index, d ->
            if (index == 3) Spacer(Modifier.width(16.dp))
            else if (index > 0) Spacer(Modifier.width(6.dp))
            Box(
                modifier = Modifier
                    .size(width = 42.dp, height = 54.dp)
                    .background(colors.accentTint, OneBShapes.l)
                    .border(1.dp, colors.accentTint2, OneBShapes.l),
                contentAlignment = Alignment.Center
            ) {
                OneBText(
                    d.toString(),
                    style = OneBTheme.typography.title1.copy(
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    color = colors.accentText
                )
            }
        }
    }
}

/** Draws a QR code for [text] inside a shadowed, rounded white box with the logo centered on it. */
@Composable
private fun QrBox(text: String, modifier: Modifier) {
    val colors = OneBTheme.colors
    // Encoding is remembered per text, so the matrix is rebuilt only when the QR payload changes,
    // not on every recomposition.
    val matrix = remember(text) {
        // With width and height 0 and a margin of 0, ZXing returns the bare module grid, one cell
        // per module, which the Canvas scales itself. Level Q adds redundancy, and the logo is
        // drawn over the centre of the code.
        QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            0, 0,
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.Q,
                EncodeHintType.MARGIN to 0,
            ),
        )
    }
    val qrShadow = OneBElevation.Sh2
    val qrDark = colors.isDark
    // Modifier order sets the layers: the halo behind, then the shadow, then the white rounded
    // fill; the 10 dp padding leaves 160 dp of the 180 dp box for the code.
    Box(
        modifier
            .size(180.dp)
            .drawBehind {
                // Radial halo behind the box.
                drawCircle(
                    Brush.radialGradient(
                        listOf(colors.accent.copy(alpha = 0.22f), Color.Transparent),
                    ),
                )
            }
            .fluentShadow(qrShadow, qrDark, 12.dp)
            .background(Color.White, OneBShapes.xxl)
            .padding(10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(160.dp).semantics { contentDescription = "One.B body link QR code" }) {
            // cell is the canvas width divided by the module count; for example, 25 modules on a
            // 160 dp canvas give 6.4 dp cells. Dark modules use the light theme's text colour, so
            // the code stays dark on white in both themes.
            val n = matrix.width
            val cell = size.width / n
            for (y in 0 until n) for (x in 0 until n) {
                if (matrix[x, y]) drawRect(
                    OneBColors.Light.text,
                    topLeft = Offset(x * cell, y * cell),
                    size = Size(cell, cell),
                )
            }
        }
        // The logo is drawn last, so it sits on top of the centre modules.
        OneBLogo(size = 32.dp)
    }
}

/** Test hook: pins the send-to-phone state to phase [p]. */
fun SendToPhoneState.setPhaseForTest(p: SendToPhoneState.Phase) = forcePhase(p)

/** Settings entry row for Send to Phone. */
@Composable
fun SendToPhoneEntry(onOpen: () -> Unit) {
    // The background rectangle and its 1 px outline are both drawn in drawBehind, before the inner
    // padding, so they cover the full row including the padding.
    val c = OneBTheme.colors
    Row(
        Modifier
            .padding(top = 18.dp)
            .fillMaxWidth()
            .drawBehind { drawRect(c.bgSubtle); drawRect(c.strokeSubtle, style = Stroke(width = 1f)) }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBIcon(SendToPhoneIcons.phone, contentDescription = null, size = 24.dp, tint = c.accentText)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            OneBText(
                stringResource(Res.string.dx1_entry_title),
                style = OneBTheme.typography.bodyStrong,
                color = c.text,
            )
            OneBText(
                stringResource(Res.string.dx1_entry_text),
                style = OneBTheme.typography.body,
                color = c.text3,
            )
        }
        Spacer(Modifier.width(12.dp))
        OneBButton(
            stringResource(Res.string.dx1_send_to_phone),
            onClick = onOpen,
            style = OneBButtonStyle.Subtle,
        )
    }
}

// ─────────── WIFI TRANSPORT ───────────

// Waiting state pill: pulse, waiting label, divider and the remaining time.
@Composable
private fun wifiTimerPill(colors: OneBColors, left: Long, pill: RowScope) {
    // Content for the waiting Pill, placed in its row: a pulse, the waiting label, a 1 dp divider
    // and the countdown; left is whole seconds.
    Pulse()

    Spacer(Modifier.width(8.dp))

    OneBText(
        text = stringResource(Res.string.dx1_waiting),
        style = OneBTheme.typography.caption.copy(fontSize = 13.sp),
        color = colors.text2,
        maxLines = 1,
    )

    Spacer(Modifier.width(8.dp))

    Box(Modifier.width(1.dp).height(14.dp).background(colors.stroke))

    Spacer(Modifier.width(8.dp))

    OneBIcon(
        icon = SendToPhoneIcons.timer,
        contentDescription = null,
        size = 14.dp,
        tint = colors.text3,
    )

    // The countdown uses left / 60 for minutes and zero-padded left % 60 for seconds, so 65
    // becomes 1:05 and 0 becomes 0:00.
    Spacer(Modifier.width(4.dp))

    // Remaining seconds shown as m:ss
    OneBText(
        text = stringResource(Res.string.dx1_closes_in, "%d:%02d".format(left / 60, left % 60)),
        style = OneBTheme.typography.caption.copy(fontSize = 13.sp),
        color = colors.text3,
        maxLines = 1,
    )
}

@Composable
private fun wifiActions(n: Int, st: SendToPhoneState) {
    // Confirm and reject buttons for the Connected phase. The confirm label uses the plural form
    // for n with n filled in, and the reject button stays enabled at any count.
    val s = pluralStringResource(Res.plurals.dx1_send_yes, n, n)
    OneBButton(
        text = s,
        onClick = { st.confirm() },
        style = OneBButtonStyle.Primary,
        icon = FluentIcons.checkmark,
        enabled = n > 0,
    )

    val s1 = stringResource(Res.string.dx1_send_no)
    OneBButton(
        text = s1,
        onClick = { st.reject() },
        style = OneBButtonStyle.Subtle,
    )
}

@Composable
private fun wifiClosedPill(colors: OneBColors, pill: RowScope) {
    // Content for the Done pill: a lock icon followed by the closed text.
    OneBIcon(
        icon = FluentIcons.lockClosed,
        contentDescription = null,
        size = 14.dp,
        tint = colors.text3
    )

    Spacer(Modifier.width(8.dp))

    OneBText(
        text = stringResource(Res.string.dx1_done_closed),
        style = OneBTheme.typography.caption.copy(fontSize = 13.sp),
        color = colors.text2,
        maxLines = 1,
    )
}

@Composable
private fun wifiDoneActions(st: SendToPhoneState) {
    // Done clears main.settingsSection when a main state exists; with none, the safe call makes
    // the click do nothing. Send another begins a new pairing through st.start().
    val main = LocalMainState.current
    val s = stringResource(Res.string.dx1_done)
    OneBButton(
        text = s,
        onClick = { main?.settingsSection = null },
        style = OneBButtonStyle.Primary,
    )

    val s1 = stringResource(Res.string.dx1_send_another)
    OneBButton(
        text = s1,
        onClick = { st.start() },
        style = OneBButtonStyle.Subtle,
    )
}

// ─────────── FAILED STATE ───────────

@Composable
private fun failedRestart(st: SendToPhoneState) {
    // Primary restart button with a sync icon; like the other failure buttons, it calls
    // st.start().
    val s = stringResource(Res.string.dx1_err_restart)
    OneBButton(
        text = s,
        onClick = { st.start() },
        style = OneBButtonStyle.Primary,
        icon = FluentIcons.arrowSync,
    )
}

@Composable
private fun failedNewCode(st: SendToPhoneState) {
    // Primary new-code button with a sync icon; it also calls st.start().
    val s = stringResource(Res.string.dx1_err_new_code)
    OneBButton(
        text = s,
        onClick = { st.start() },
        style = OneBButtonStyle.Primary,
        icon = FluentIcons.arrowSync,
    )
}

@Composable
fun SendToPhonePage(
    onBack: () -> Unit,
) {
    // Top-level page: a header with a back button, the lead text, the main card beside a 284 dp
    // accounts column, and the security strip below.
    val services = LocalServices.current
    val scope: CoroutineScope = rememberCoroutineScope()
    // accounts is collected from the account service's flow, so adding or removing an account
    // recomposes the list and the counter.
    val accounts by services.accounts.accounts.collectAsState()
    // The state is created once with the app label and kept by remember for as long as the page
    // stays in composition, so recomposition does not recreate it.
    val st = remember { SendToPhoneState.of(services, scope, getAppLabel()) }

    // Keyed on st, which never changes: the flow starts (or a screenshot phase is set) once, and
    // stops when the page leaves composition.
    DisposableEffect(st) { sendToPhonePageEffect(st) }
    // Optional export hook: while a QR is waiting, hand it to qrOut on the IO dispatcher.
    // Re-run whenever the phase changes.
    val qrOut = System.getProperty("onebmail.dx1qrOut")
    // The property is read on each recomposition; when it is absent, no effect is registered at
    // all.
    if (qrOut != null) {
        LaunchedEffect(st.phase) {
            val wait = st.phase as? SendToPhoneState.Phase.Waiting
            if (wait != null) withContext(Dispatchers.IO) { writeQrFile(qrOut, wait) }
        }
    }

    val c = OneBTheme.colors

    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.offset(x = (-8).dp)) {
        OneBIconButton(
            FluentIcons.arrowLeft,
            stringResource(Res.string.dx1_back),
            onBack,
            size = 32.dp,
            tint = c.text,
        )
        Spacer(Modifier.width(6.dp))
        OneBText(stringResource(Res.string.dx1_send_to_phone), style = OneBTheme.typography.title2, color = c.text)
    }
    OneBText(
        stringResource(Res.string.dx1_lead),
        style = OneBTheme.typography.body,
        color = c.text3,
        modifier = Modifier.padding(top = 4.dp, end = 24.dp, bottom = 16.dp),
    )

    // The main card takes the remaining width through weight, and the accounts column keeps a
    // fixed 284 dp.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        MainCard(st, Modifier.weight(1f))
        Spacer(Modifier.width(16.dp))
        AccountsColumn(st, accounts, Modifier.width(284.dp))
    }
    // The strip follows the mode, so switching to file swaps the tile texts.
    SecurityStrip(file = st.mode == SendToPhoneState.Mode.FILE)
}

// Puts the state into a named preview phase for screenshots; unknown names start normally.
fun SendToPhoneState.debugShot(shot: String) {
    // dev is the fixed device name given to every preview phase that shows a device.
    val dev = "Galaxy Z Fold7"
    // Only the exact string true in onebmail.dx1pw turns passwords on; any other value leaves
    // includePasswords unchanged.
    if (System.getProperty("onebmail.dx1pw") == "true") {
        includePasswords = true
    }
    // The sending and done previews take their counts from the current selection size, and the
    // connected preview uses a fixed code. Failure previews pass a device only where the layout
    // shows one, and any name not listed, including a mistyped one, falls through to start().
    when (shot) {
        "file" -> showFile()
        "connected" -> setPhaseForTest(Phase.Connected(dev, "615997"))
        "sending" -> setPhaseForTest(Phase.Sending(dev, selected.size))
        "done" -> setPhaseForTest(Phase.Done(dev, selected.size))
        "error-nonet" -> setPhaseForTest(Phase.Failed(Failure.NO_NETWORK))
        "error-network" -> setPhaseForTest(Phase.Failed(Failure.UNREACHABLE))
        "error-closed" -> setPhaseForTest(Phase.Failed(Failure.CLOSED, dev))
        "error-mismatch" -> setPhaseForTest(Phase.Failed(Failure.MISMATCH, dev))
        "error-expired" -> setPhaseForTest(Phase.Failed(Failure.EXPIRED))
        else -> start()
    }
}

// ─────────────────────────────── Main card ───────────────────────────────

@Composable
private fun MainCard(st: SendToPhoneState, modifier: Modifier) {
    // Card that holds the mode-switch header and the animated body; the header's gradient fades
    // from 8 % accent alpha at the top to transparent.
    val c = OneBTheme.colors
    Column(
        modifier.fluentShadow(OneBElevation.Sh2, c.isDark, 8.dp)
            .background(c.bgCard, OneBShapes.xl)
            .border(1.dp, c.strokeSubtle, OneBShapes.xl),
    ) {
        // mode switch
        Box(
            Modifier.fillMaxWidth()
                .drawBehind {
                    drawRect(
                        Brush.verticalGradient(
                            listOf(c.accent.copy(alpha = 0.08f), Color.Transparent),
                        ),
                    )
                }
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            // ModeSwitch receives true for FILE mode; back from FILE mode the Wi-Fi flow starts again.
            ModeSwitch(st.mode == SendToPhoneState.Mode.FILE) { f -> mainCardFileChanged(st, f) }
        }

        // motion is read here, during composition, so that the transitionSpec lambda, which is not
        // composable, can use its durations.
        val motion = OneBTheme.motion
        // animated body — a key per phase / mode so AnimatedContent cross-fades between views
        val key = if (st.mode == SendToPhoneState.Mode.FILE) "file" else when (val p = st.phase) {
            is SendToPhoneState.Phase.Waiting -> "waiting"
            else -> p.toString().substringBefore('(') + ((p as? SendToPhoneState.Phase.Failed)?.failure ?: "")
        }
        // targetState pairs the key with the phase, but contentKey compares only the key. A new
        // phase with the same key, such as a new Waiting QR or a changed Sending count, updates
        // the current content in place, while a key change such as Connected to Sending, or one
        // failure to another, cross-fades. For a phase whose toString reads Name(...), the key is
        // Name followed by any failure.
        AnimatedContent(
            targetState = key to st.phase,
            modifier = Modifier.fillMaxWidth(),
            transitionSpec = { mainCardTransition(motion, this) },
            label = "dx1Body",
            contentKey = { it.first },
        ) { (target, phase) ->
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The "file" key is checked first so it wins over any phase, matching how the key is built.
                if (target == "file") FileBody(st) else WifiBody(st, phase)
            }
        }
    }
}

/**
 * Draws the four-step row: scan, code, send, done. idx is the active step: Connected 1, Sending 2,
 * Done 4, and every other phase 0. Because 4 is past the last index, Done marks all four steps
 * complete.
 */
@Composable
private fun Steps(phase: SendToPhoneState.Phase) {
    val c = OneBTheme.colors
    val idx = when (phase) {
        is SendToPhoneState.Phase.Connected -> 1
        is SendToPhoneState.Phase.Sending -> 2
        is SendToPhoneState.Phase.Done -> 4
        else -> 0
    }
    // failedAt is null unless the phase failed. MISMATCH and CLOSED fail step 1 and leave step 0
    // complete; every other failure fails step 0.
    val failedAt = (phase as? SendToPhoneState.Phase.Failed)?.let {
        if (it.failure == SendToPhoneState.Failure.MISMATCH || it.failure == SendToPhoneState.Failure.CLOSED) 1 else 0
    }
    val names = listOf(Res.string.dx1_step_scan, Res.string.dx1_step_code, Res.string.dx1_step_send, Res.string.dx1_step_done)
    Row(verticalAlignment = Alignment.CenterVertically) {
        names.forEachIndexed { i, n ->
            if (i > 0) {
                Spacer(Modifier.width(6.dp))
                Box(Modifier.width(12.dp).height(1.dp).background(c.stroke))
                Spacer(Modifier.width(6.dp))
            }
            // 0=未到達, 1=完了, 2=進行中, 3=失敗
            val state = when {
                // A failure overrides idx: steps before failedAt are complete, failedAt itself has
                // failed, and later steps are not reached. For example, Sending gives idx 2, so
                // scan and code are complete, send is in progress and done is not reached.
                failedAt != null -> when { i < failedAt -> 1; i == failedAt -> 3; else -> 0 }
                i < idx -> 1; i == idx -> 2; else -> 0
            }
            // Complete dots use the success colour, the current dot the accent, a failed dot
            // danger and unreached dots the strong stroke; only the current and failed dots get a
            // ring.
            val dotColor = when (state) { 1 -> c.success; 2 -> c.accent; 3 -> c.danger; else -> c.strokeStrong }
            val ringColor = when (state) { 2 -> c.accentTint2; 3 -> c.dangerTint; else -> Color.Transparent }
            Box(
                Modifier
                    .size(8.dp)
                    .drawBehind {
                        if (ringColor != Color.Transparent) {
                            // The ring radius is the 4 dp dot radius plus 2.5 dp, so it shows as a
                            // 2.5 dp halo around the 8 dp dot.
                            drawCircle(ringColor, radius = 4.dp.toPx() + 2.5.dp.toPx())
                        }
                    }
                    .background(dotColor, CircleShape)
            )
            Spacer(Modifier.width(5.dp))
            // Current and failed labels (state 2 or more) are bold and darker; complete and
            // unreached labels stay normal weight and faint.
            OneBText(
                stringResource(n),
                style = OneBTheme.typography.caption.copy(
                    fontSize = 12.sp,
                    fontWeight = if (state >= 2) OneBTheme.typography.strong else FontWeight.Normal
                ),
                color = if (state >= 2) c.text2 else c.text4,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun ColumnScope.WifiBody(st: SendToPhoneState, phase: SendToPhoneState.Phase) {
    val t = OneBTheme.colors
    val n = st.selected.size
    when (val p = phase) {
        // Idle shows only a spinner until the state moves to another phase.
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
                // If a translation does not contain the action phrase word for word, indexOf
                // returns -1 and the whole text is appended without emphasis.
                if (i < 0) append(full) else {
                    append(full.substring(0, i))
                    withStyle(SpanStyle(color = t.text2, fontWeight = OneBTheme.typography.strong)) {
                        append(action)
                    }
                    append(full.substring(i + action.length))
                }
            })
            // Live countdown to the session deadline; screenshot mode shows a fixed value.
            var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
            // Keyed on p, the one-second ticker restarts for each new Waiting phase and is
            // cancelled when this branch leaves composition.
            LaunchedEffect(p) {
                while (true) { now = System.currentTimeMillis(); delay(1_000) }
            }
            // Seconds left, floored by integer division and clamped at zero so a passed deadline
            // reads 0:00, not a negative time. For example, 125_400 ms left gives 125, shown as
            // "2:05". With sendToPhoneShot set, the elapsed part cancels and left is always 581, shown as
            // "9:41".
            val left = ((p.deadline - (if (sendToPhoneShot() != null) p.deadline - 581_000L else now)) / 1000).coerceAtLeast(0)
            // The Pill passes its RowScope as this, and wifiTimerPill places its items directly in
            // that row.
            Pill(Modifier.padding(top = 14.dp)) { wifiTimerPill(t, left, this) }
            // Shows the computer name and the address carried by the Waiting phase.
            OneBText(
                stringResource(Res.string.dx1_visible_on, p.computer, p.address),
                Modifier.padding(top = 8.dp),
                style = OneBTheme.typography.caption.copy(fontSize = 12.sp),
                color = t.text4,
                maxLines = 1,
            )
            // The cannot-connect link hands the click to st.showHelp().
            LinkText(stringResource(Res.string.dx1_cant_connect), Modifier.padding(top = 2.dp)) { st.showHelp() }
        }

        is SendToPhoneState.Phase.Connected -> {
            // The badge adds a check mark to the phone hero in this phase.
            Hero(SendToPhoneIcons.phone, badge = true)
            Title(stringResource(Res.string.dx1_connected_title, p.device))
            val same = stringResource(Res.string.dx1_connected_same)
            val full = stringResource(Res.string.dx1_connected_text, same)
            Body(buildAnnotatedString {
                // Same emphasis pattern as the scan text: the same-code phrase is bold where it is
                // found, and otherwise the text is appended unstyled.
                val i = full.indexOf(same)
                if (i < 0) append(full) else {
                    append(full.substring(0, i))
                    withStyle(SpanStyle(color = t.text2, fontWeight = OneBTheme.typography.strong)) {
                        append(same)
                    }
                    append(full.substring(i + same.length))
                }
            })
            // Shows the code from the Connected phase, with the wider gap before the fourth
            // character.
            CodeDigits(p.code)
            Actions {
                // The send button is disabled while no account is selected; Don't send rejects.
                wifiActions(n, st)
            }
            // In this phase the code warning follows the action buttons.
            Warn(stringResource(Res.string.dx1_code_warning))
        }

        is SendToPhoneState.Phase.Sending -> {
            Hero(SendToPhoneIcons.phoneArrow)
            // p.count selects the plural form and fills the first argument, and the device fills
            // the second.
            Title(pluralStringResource(Res.plurals.dx1_sending_title, p.count, p.count, p.device))
            Body(stringResource(Res.string.dx1_sending_text))
            Progress()
            Column(Modifier.width(300.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // One row per account in st.chosen(), each with the same indefinite spinner; the
                // rows carry no per-account progress.
                st.chosen().forEach { a ->
                    Row(Modifier.height(30.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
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
            // sent is the current selection at the time of drawing, and it decides which notes
            // follow the done text.
            val sent = st.chosen()
            Hero(FluentIcons.checkmarkCircleFilled, 1)
            Title(pluralStringResource(Res.plurals.dx1_done_title, p.count, p.count, p.device))
            // The done text grows by condition: an OAuth note when any sent account uses OAuth,
            // and a password note when some sent account uses a password but passwords were not
            // included. The parts are joined with single spaces.
            Body(buildList {
                add(stringResource(Res.string.dx1_done_text))
                if (sent.any { it.usesOAuth }) add(stringResource(Res.string.dx1_done_oauth))
                if (sent.any { !it.usesOAuth } && !st.includePasswords) add(stringResource(Res.string.dx1_done_passwords))
            }.joinToString(" "))
            // The closed pill replaces the countdown once the transfer is done.
            Pill(Modifier.padding(top = 14.dp)) { wifiClosedPill(t, this) }
            Actions { wifiDoneActions(st) }
        }

        is SendToPhoneState.Phase.Failed -> {
            // Every failure layout is chosen in FailedBody.
            FailedBody(st, p)
        }
    }
}

@Composable
private fun Pill(modifier: Modifier, content: @Composable RowScope.() -> Unit) {
    // 30 dp capsule with a subtle fill and an outline; content runs in the Row's scope so callers
    // can place items directly in it.
    val colors = OneBTheme.colors
    Row(
        modifier = modifier
            .height(30.dp)
            .background(colors.bgSubtle, OneBShapes.pill)
            .border(1.dp, colors.strokeSubtle, OneBShapes.pill)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
private fun Warn(text: String) {
    // Warning banner with an icon and a caption, at most 420 dp wide and placed 14 dp below the
    // item before it.
    val colors = OneBTheme.colors
    Row(
        Modifier
            .padding(top = 14.dp)
            .widthIn(max = 420.dp)
            .background(colors.warningTint, OneBShapes.l)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OneBIcon(FluentIcons.warning, null, Modifier.padding(top = 1.dp), size = 16.dp, tint = colors.warning)
        Spacer(Modifier.width(8.dp))
        OneBText(text, style = OneBTheme.typography.caption.copy(fontSize = 12.sp), color = colors.text2)
    }
}

@Composable
private fun LinkText(text: String, modifier: Modifier, onClick: () -> Unit) {
    // Clickable accent caption with a focus ring; the padding comes after the clickable modifier,
    // so the hit area includes the 6 by 2 dp padding.
    val c = OneBTheme.colors
    val source = rememberSource()
    val ist = rememberInteraction(source)
    OneBText(
        text,
        modifier = modifier
            .focusRing(ist, OneBShapes.m)
            .fluentClickable(source = source, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        style = OneBTheme.typography.caption.copy(
            fontSize = 12.sp,
            // Underline only while hovered; otherwise keep the caption's own decoration.
            textDecoration = if (ist.hovered) TextDecoration.Underline else null,
        ),
        color = c.accentText,
    )
}

// Animated pulse, spinner and progress indicators of the SendToPhone screen.
@Composable
private fun Pulse() {
    val c: OneBColors = OneBTheme.colors
    val t = rememberInfiniteTransition(label = "dx1Pulse")
    val k by t.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1600, easing = LinearEasing), RepeatMode.Restart),
        label = "dx1PulseK",
    )
    Box(
        modifier = Modifier
            .size(8.dp)
            .drawBehind {
                // The halo grows from 8 to 26 dp across while its alpha falls from 0.35 to 0. At k
                // = 0.5 its radius is 8.5 dp and its alpha 0.175, and each 1600 ms cycle restarts
                // at the small, visible ring.
                val r = (8 + k * 18).dp.toPx()
                drawCircle(c.accent.copy(alpha = 0.35f * (1f - k)), radius = r / 2, center = Offset(size.width / 2, size.height / 2))
            }
            .background(c.accent, CircleShape)
    )
}

@Composable
private fun Spinner(size: Dp) {
    val c: OneBColors = OneBTheme.colors
    val t = rememberInfiniteTransition(label = "dx1Spin")
    // a turns from 0 to 360 degrees linearly every 800 ms and restarts at 0, which is the same
    // angle as 360, so the loop shows no jump.
    val a by t.animateFloat(0f, 360f, infiniteRepeatable(tween(800, easing = LinearEasing)), label = "dx1SpinA")
    Canvas(Modifier.size(size)) {
        // A full grey track is drawn first, then a 110-degree accent arc that starts at angle a.
        // The arc's bounds are inset by half the stroke width on every side, so its stroke stays
        // inside the canvas.
        drawArc(c.strokeSubtle, 0f, 360f, false, style = Stroke(2.5f * density, cap = StrokeCap.Round))
        drawArc(
            c.accent, a, 110f, false,
            topLeft = Offset(2.5f * density / 2, 2.5f * density / 2),
            size = Size(this.size.width - 2.5f * density, this.size.height - 2.5f * density),
            style = Stroke(2.5f * density, cap = StrokeCap.Round),
        )
    }
}

@Composable
private fun Progress() {
    val c: OneBColors = OneBTheme.colors
    val t = rememberInfiniteTransition(label = "dx1Prog")
    // k moves linearly from 0 to 1 every 1400 ms and restarts, driving the band position.
    val k by t.animateFloat(0f, 1f, infiniteRepeatable(tween(1400, easing = LinearEasing)), label = "dx1ProgK")
    Box(
        Modifier
            .padding(top = 18.dp, bottom = 10.dp)
            .size(width = 300.dp, height = 4.dp)
            .clip(OneBShapes.s)
            .background(c.bgPressed, OneBShapes.s)
            .drawBehind {
                // a band of accent sliding across
                val w = size.width
                val bandW = w * 0.2f
                // x runs from -bandW to w as k goes from 0 to 1, so the band enters fully from the
                // left and leaves fully past the right edge. On the 300 dp bar the band is 60 dp
                // wide and at k = 0.5 starts at 120 dp; clip hides any part outside the bar.
                val x = (k * (w + bandW)) - bandW
                drawRect(c.accent, topLeft = Offset(x, 0f), size = Size(bandW, size.height))
            }
    )
}

/**
 * Reads the current value of an animated float state.
 */
private fun progressOf(k: State<Float>): Float = k.value

/**
 * Strokes one rounded corner with its origin at x, y: a leg of length l along each axis joined by
 * a quadratic curve of size r, while sx and sy (1 or -1) choose which way each leg points. For
 * example, sx = 1 and sy = 1 draw a top-left corner from (x, y + l) up and round to (x + l, y).
 */
private fun DrawScope.qrBoxCorner(c: Color, w: Float, l: Float, r: Float, x: Float, y: Float, sx: Float, sy: Float) {
    val path = Path().apply {
        moveTo(x, y + sy * l)
        lineTo(x, y + sy * r)
        quadraticTo(x, y, x + sx * r, y)
        lineTo(x + sx * l, y)
    }
    drawPath(path, c, style = Stroke(w, join = StrokeJoin.Round))
}

private fun DisposableEffectScope.sendToPhonePageEffect(st: SendToPhoneState): DisposableEffectResult {
    // A debug shot other than "entry" or "waiting" jumps straight to that page;
    // otherwise the flow starts normally.
    val shot = sendToPhoneShot()
    if (shot == null || shot == "entry" || shot == "waiting") st.start()
    else st.debugShot(shot)
    // Each start path, the preview shots included, is paired with stop() when the page leaves
    // composition.
    return onDispose { st.stop() }
}

/**
 * Draws a 1 px line along the bottom edge, raised half a pixel so the stroke lies fully inside the
 * bounds.
 */
private fun mainCardDivider(colors: OneBColors, drawBehind: DrawScope) {
    drawBehind.drawLine(colors.strokeSubtle, Offset(0f, drawBehind.size.height - 0.5f),
        Offset(drawBehind.size.width, drawBehind.size.height - 0.5f), strokeWidth = 1f)
}
/**
 * true calls showFile even when file mode is already active; false starts the network flow only
 * when leaving file mode, so clicking the already chosen Wi-Fi segment keeps the current session.
 */
private fun mainCardFileChanged(st: SendToPhoneState, file: Boolean) { if (file) st.showFile() else if (st.mode == SendToPhoneState.Mode.FILE) st.start() }
/**
 * Returns 6 for any height, so entering content starts 6 px below its place and slides up.
 */
private fun mainCardSlideOffset(fullHeight: Int): Int { return 6 }

/**
 * New content fades in and slides up over motion.gentle while the old content fades out over
 * motion.fast, both at the same time.
 */
private fun mainCardTransition(motion: OneBMotion, contextOfTransition: AnimatedContentTransitionScope<*>): ContentTransform { return (
                    fadeIn(tween(motion.gentle)) +
                        slideInVertically(tween(motion.gentle), ::mainCardSlideOffset)
                ) togetherWith fadeOut(tween(motion.fast))
}

// Composable bodies and small callbacks of the send-to-phone screen's failure,
// file-password, account, action, hero, code, pulse and spinner parts.

// ---------------------------------------------------------------------------
// Failure actions
// ---------------------------------------------------------------------------

@Composable
private fun FailedRetry(st: SendToPhoneState) {
    // Primary retry button; remember(st) keeps one click lambda per state, so the button does not
    // receive a new onClick on every recomposition.
    OneBButton(
        text = stringResource(Res.string.dx1_err_try_again),
        onClick = remember(st) { { st.start() } },
        style = OneBButtonStyle.Primary,
        icon = FluentIcons.arrowSync,
    )
}

@Composable
private fun FailedActions(st: SendToPhoneState) {
    // Offers a retry and the file fallback; showFile switches the card to file mode, as the mode
    // switch does.
    OneBButton(
        text = stringResource(Res.string.dx1_err_try_again),
        onClick = remember(st) { { st.start() } },
        style = OneBButtonStyle.Primary,
        icon = FluentIcons.arrowSync,
    )
    OneBButton(
        text = stringResource(Res.string.dx1_err_use_file),
        onClick = remember(st) { { st.showFile() } },
        style = OneBButtonStyle.Subtle,
        icon = FluentIcons.document,
    )
}

// ---------------------------------------------------------------------------
// File body callbacks
// ---------------------------------------------------------------------------

// A new password clears the earlier save attempt.
private fun onPasswordChanged(pass: MutableState<String>, tried: MutableState<Boolean>, password: String) {
    // The field value and the tried flag change together, so a shown required-password error
    // disappears as soon as typing starts.
    pass.value = password
    tried.value = false
}

// Trailing icon of the password field: toggles password visibility.
@Composable
private fun PasswordToggle(show: MutableState<Boolean>) {
    // The icon and description follow show.value: while the password is visible the button offers
    // hide, otherwise show. The click lambda is remembered without keys and stays valid because it
    // reads show.value only when clicked.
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
    parent: PickerParent?,
    st: SendToPhoneState,
    main: MainState?,
    savedText: String,
    errorText: String,
    pass: MutableState<String>,
) {
    // tried is set before any check, so a blocked attempt still reveals the required-password
    // error.
    tried.value = true
    // A press while busy is ignored, which together with the disabled button allows one export at
    // a time.
    if (!missing && n != 0 && !busy.value) {
        // busy is set before the coroutine launches, so a second click in the same frame already
        // sees it.
        busy.value = true
        scope.launch {
            try {
                // pickAndExport receives the pre-resolved texts and the password state. The
                // finally block clears busy whether the call returns, throws or is cancelled with
                // the scope.
                pickAndExport(title, fileName, parent, st, main, savedText, errorText, pass, busy)
            } finally {
                busy.value = false
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Helpers
// ---------------------------------------------------------------------------

private fun accountName(account: Account): CharSequence = account.displayName

/**
 * Writes the switch value straight into the state.
 */
private fun includePasswordsChanged(st: SendToPhoneState, include: Boolean) { st.includePasswords = include }
// Dispatch the account toggle only when the row is not locked.
private fun toggleUnlessLocked(locked: Boolean, onToggle: () -> Unit, @Suppress("UNUSED_PARAMETER") checked: Boolean) {
    // The checked argument is ignored; onToggle flips whatever the state holds for that account.
    if (!locked) onToggle()
}

// Runs the action content inside the FlowRow scope.
@androidx.compose.runtime.Composable
private fun actionsContent(content: @androidx.compose.runtime.Composable () -> Unit, @Suppress("UNUSED_PARAMETER") scope: androidx.compose.foundation.layout.FlowRowScope) { content() }
/**
 * Paints a card-coloured disc whose radius is 3 dp larger than half the draw area; for the 22 dp
 * Hero badge that is an 11 dp radius plus 3 dp, a 14 dp disc.
 */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawHeroBackground(colors: OneBColors, @Suppress("UNUSED_PARAMETER") drawScope: androidx.compose.ui.graphics.drawscope.DrawScope) { drawCircle(color = colors.bgCard, radius = size.minDimension / 2 + 3.dp.toPx()) }
/**
 * Groups the code in threes for screen readers, so six digits are read as two groups separated by
 * one space.
 */
private fun androidx.compose.ui.semantics.SemanticsPropertyReceiver.describeCode(code: String, @Suppress("UNUSED_PARAMETER") semantics: androidx.compose.ui.semantics.SemanticsPropertyReceiver) { contentDescription = code.chunked(3).joinToString(" ") }
/**
 * Stroked ring that grows from the draw radius to 2.2 times it while its alpha falls from 0.8 to
 * 0; at k = 0.5 it is 1.6 times the radius at 0.4 alpha.
 */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawPulse(colors: OneBColors, k: androidx.compose.runtime.State<Float>, @Suppress("UNUSED_PARAMETER") drawScope: androidx.compose.ui.graphics.drawscope.DrawScope) { drawCircle(color = colors.accent.copy(alpha = 0.8f * (1 - k.value)), radius = size.minDimension / 2 * (1f + 1.2f * k.value), style = Stroke(2.dp.toPx())) }
/**
 * Draws a 270-degree accent arc with round caps and a 2 dp stroke, starting at angle a.
 */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawSpinner(colors: OneBColors, a: androidx.compose.runtime.State<Float>, @Suppress("UNUSED_PARAMETER") drawScope: androidx.compose.ui.graphics.drawscope.DrawScope) { drawArc(color = colors.accent, startAngle = a.value, sweepAngle = 270f, useCenter = false, style = Stroke(width = 2.dp.toPx(), cap = androidx.compose.ui.graphics.StrokeCap.Round)) }
