/*
 * Composables for the Gmail app-password setup path: a numbered guide, live format feedback on the
 * typed secret, error copy for authentication failures, and a delayed offer shown when OAuth
 * sign-in is blocked. The guide lays out its steps through the private GuideStep, and its buttons
 * open the URLs held by AppPasswords through SystemActions.browse in a coroutine scope tied to the
 * guide. The format row and the error mapper only classify their input and pick a string. The
 * blocked offer keeps a single visibility flag, which a one-shot effect sets after the delay. Its
 * only action is the caller's callback.
 */
package com.zaldera.mail.ui.wizard

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.accounts.AppPasswords
import com.zaldera.mail.core.api.AuthFailureReason
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.reader.SystemActions
import com.zaldera.mail.ui.common.GoogleG
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.cx1_gp_blocked
import com.zaldera.mail.ui.resources.cx1_gp_err_normal
import com.zaldera.mail.ui.resources.cx1_gp_err_rejected
import com.zaldera.mail.ui.resources.cx1_gp_format_ok
import com.zaldera.mail.ui.resources.cx1_gp_format_wrong
import com.zaldera.mail.ui.resources.cx1_gp_step1_button
import com.zaldera.mail.ui.resources.cx1_gp_step1_text
import com.zaldera.mail.ui.resources.cx1_gp_step1_title
import com.zaldera.mail.ui.resources.cx1_gp_step2_button
import com.zaldera.mail.ui.resources.cx1_gp_step2_text
import com.zaldera.mail.ui.resources.cx1_gp_step2_title
import com.zaldera.mail.ui.resources.cx1_gp_step3_text
import com.zaldera.mail.ui.resources.cx1_gp_step3_title
import com.zaldera.mail.ui.resources.cx1_gp_trouble
import com.zaldera.mail.ui.resources.cx1_oauth_blocked_button
import com.zaldera.mail.ui.resources.cx1_oauth_blocked_text
import com.zaldera.mail.ui.resources.cx1_oauth_blocked_title
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** Step-by-step app-password instructions with one-tap navigation. [blocked] shows the extra
 *  explanation for the "Google blocked the app" case; [compact] leaves out the trouble hint. */
@Composable
fun GoogleAppPasswordGuide(
    blocked: Boolean,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val c = OneBTheme.colors
    // Button taps open the browser in this scope, which is cancelled when the guide leaves composition.
    val scope = rememberCoroutineScope()
    // Order is fixed: the optional blocked note, then the card of steps, then the optional trouble
    // hint.
    Column(modifier.fillMaxWidth()) {
        if (blocked) {
            // Note takes an AnnotatedString, so the plain resource string is wrapped with no spans
            // or styling.
            Note(
                FluentIcons.shieldError,
                androidx.compose.ui.text.AnnotatedString(stringResource(Res.string.cx1_gp_blocked)),
                tint = c.accentTint,
                iconTint = c.accentText,
            )
            Spacer(Modifier.height(12.dp))
        }
        // Background and border use the same xl shape, so the outline follows the filled area's
        // rounded corners.
        Column(
            Modifier.fillMaxWidth()
                .background(c.bgSubtle, OneBShapes.xl)
                .border(1.dp, c.strokeSubtle, OneBShapes.xl)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            // Step 1 uses the Subtle style and step 2 uses Primary, which makes opening the
            // app-passwords page the emphasized action.
            GuideStep(1, stringResource(Res.string.cx1_gp_step1_title), stringResource(Res.string.cx1_gp_step1_text)) {
                OneBButton(
                    stringResource(Res.string.cx1_gp_step1_button),
                    { scope.launch { SystemActions.browse(AppPasswords.GOOGLE_TWO_STEP_URL) } },
                    style = OneBButtonStyle.Subtle,
                    icon = FluentIcons.shieldCheckmark,
                )
            }
            Spacer(Modifier.height(10.dp))
            GuideStep(2, stringResource(Res.string.cx1_gp_step2_title), stringResource(Res.string.cx1_gp_step2_text)) {
                OneBButton(
                    stringResource(Res.string.cx1_gp_step2_button),
                    { scope.launch { SystemActions.browse(AppPasswords.GOOGLE_APP_PASSWORDS_URL) } },
                    style = OneBButtonStyle.Primary,
                    icon = FluentIcons.open,
                )
            }
            Spacer(Modifier.height(10.dp))
            // With action = null, GuideStep draws only the title and text, adding neither a button
            // nor the 6dp gap above it.
            GuideStep(3, stringResource(Res.string.cx1_gp_step3_title), stringResource(Res.string.cx1_gp_step3_text), action = null)
        }
        // The spacer sits inside the same branch as the hint, so compact mode leaves no trailing
        // 8dp gap.
        if (!compact) {
            Spacer(Modifier.height(8.dp))
            Hint(stringResource(Res.string.cx1_gp_trouble))
        }
    }
}

/**
 * Draws one step: a 22dp circular badge showing n as text, for example "2" for n = 2, beside the
 * title, the description and an optional action slot.
 */
@Composable
private fun GuideStep(
    n: Int,
    title: String,
    text: String,
    action: (@Composable () -> Unit)?,
) {
    val c = OneBTheme.colors
    // Top alignment keeps the badge level with the title when the description wraps onto several
    // lines.
    Row(verticalAlignment = Alignment.Top) {
        Box(
            Modifier.size(22.dp).background(c.accentTint, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            OneBText(
                n.toString(),
                style = OneBTheme.typography.captionSmall.copy(fontWeight = OneBTheme.typography.strong),
                color = c.accentText,
            )
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column the width left after the badge and the 10dp spacer, so
        // long text wraps instead of overflowing the row.
        Column(Modifier.weight(1f)) {
            OneBText(title, style = OneBTheme.typography.bodyStrong, color = c.text)
            OneBText(text, style = OneBTheme.typography.caption, color = c.text2)
            if (action != null) {
                Spacer(Modifier.height(6.dp))
                action()
            }
        }
    }
}

/**
 * While the user types their secret, say whether it looks like a Google app password:
 *  * looks right    -> reassuring "looks right"
 *  * anything else  -> warm "that's not an app password"
 * Renders nothing when empty.
 */
@Composable
fun GoogleAppPasswordFormat(
    typed: String,
    modifier: Modifier = Modifier,
) {
    val c = OneBTheme.colors
    // The typed text is classified again on every recomposition. EMPTY emits no composable at all,
    // so the caller's modifier is not applied and no space is taken.
    when (AppPasswords.googleFormat(typed)) {
        AppPasswords.GoogleFormat.EMPTY -> Unit
        // The OK message is one short caption, so the icon is centred against it.
        AppPasswords.GoogleFormat.OK -> Row(modifier, verticalAlignment = Alignment.CenterVertically) {
            OneBIcon(FluentIcons.checkmarkCircleFilled, size = 14.dp, tint = c.success, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            OneBText(
                stringResource(Res.string.cx1_gp_format_ok),
                style = OneBTheme.typography.caption,
                color = c.success,
            )
        }
        // WRONG aligns to the top and pushes the icon down 1dp, which keeps the icon beside the
        // first line when the longer warning wraps.
        AppPasswords.GoogleFormat.WRONG -> Row(modifier, verticalAlignment = Alignment.Top) {
            OneBIcon(
                FluentIcons.alert,
                size = 14.dp,
                tint = c.warning,
                contentDescription = null,
                modifier = Modifier.padding(top = 1.dp),
            )
            Spacer(Modifier.width(6.dp))
            OneBText(
                stringResource(Res.string.cx1_gp_format_wrong),
                style = OneBTheme.typography.caption,
                color = c.text2,
            )
        }
    }
}

/** Plain-language copy for the app-password related authentication failures, or null for any
 *  other error (so callers can fall through to the generic message). */
@Composable
fun googleAppPasswordError(error: MailError?): String? {
    // The safe cast turns both a null error and any non-Authentication error into null, so either
    // returns early.
    val auth = error as? MailError.Authentication ?: return null
    // APP_PASSWORD_REQUIRED gets the normal explanation. BAD_CREDENTIALS and UNKNOWN share the
    // "rejected" text, and every other reason returns null so the caller shows its generic
    // message.
    return when (auth.reason) {
        AuthFailureReason.APP_PASSWORD_REQUIRED -> stringResource(Res.string.cx1_gp_err_normal)
        AuthFailureReason.BAD_CREDENTIALS, AuthFailureReason.UNKNOWN -> stringResource(Res.string.cx1_gp_err_rejected)
        else -> null
    }
}

/**
 * Visible recovery for Gmail accounts where Google blocks the OAuth sign-in. After [delayMs]
 * (at once when it is not positive) the panel offers the app-password path inline.
 */
@Composable
fun GoogleBlockedOffer(
    onUseAppPassword: () -> Unit,
    modifier: Modifier = Modifier,
    delayMs: Long = 4_000L,
) {
    val c = OneBTheme.colors
    // A delayMs of zero or less makes the flag start true, so the panel is visible from the first
    // frame and the effect below does nothing. The flag is remembered without a key, so a later
    // change to delayMs does not reset it.
    var show by remember { mutableStateOf(delayMs <= 0) }
    // Keyed on Unit, this runs once per entry into composition. With the default 4_000L the panel
    // appears after four seconds. If the offer leaves composition first, the delay is cancelled
    // and show is never set.
    LaunchedEffect(Unit) {
        if (!show) {
            kotlinx.coroutines.delay(delayMs)
            show = true
        }
    }
    // The caller's modifier goes on the AnimatedVisibility container rather than on the Row. The
    // fade and the vertical expand run together, both using motion.slow.
    AnimatedVisibility(
        visible = show,
        modifier = modifier,
        enter = fadeIn(tween(OneBTheme.motion.slow)) + expandVertically(tween(OneBTheme.motion.slow)),
    ) {
        // The 12dp top padding sits inside the animated content, so the gap above the panel
        // appears only once it is shown.
        Row(
            Modifier.padding(top = 12.dp).fillMaxWidth()
                .background(c.bgCard, OneBShapes.xl)
                .border(1.dp, c.stroke, OneBShapes.xl)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GoogleG(18.dp)
            Column(Modifier.weight(1f)) {
                OneBText(
                    stringResource(Res.string.cx1_oauth_blocked_title),
                    style = OneBTheme.typography.bodyStrong,
                    color = c.text,
                )
                OneBText(
                    stringResource(Res.string.cx1_oauth_blocked_text),
                    style = OneBTheme.typography.caption,
                    color = c.text2,
                )
            }
            // The button passes the tap straight to onUseAppPassword and changes no state of its
            // own.
            OneBButton(
                stringResource(Res.string.cx1_oauth_blocked_button),
                onUseAppPassword,
                icon = FluentIcons.key,
            )
        }
    }
}
