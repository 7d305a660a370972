/*
 * Turns Google sign-in results into short localized messages and draws a Google-branded sign-in
 * button with a hand-painted "G". googleOutcomeMessage hands failed outcomes to oauthErrorMessage,
 * which checks the error type and then the authentication reason, falling back to a generic
 * string. The button picks a light or dark palette from the luminance of the theme's app
 * background. One interaction source feeds both the click handling and the state that drives the
 * hover tint and the focus ring.
 */
package com.zaldera.mail.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.AuthFailureReason
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.focusRing
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.q1_google_scope_missing
import com.zaldera.mail.ui.resources.x1_google_denied
import com.zaldera.mail.ui.resources.x1_google_failed
import com.zaldera.mail.ui.resources.x1_google_network
import com.zaldera.mail.ui.resources.x1_google_timeout
import com.zaldera.mail.ui.resources.x1_google_wrong_account
import org.jetbrains.compose.resources.stringResource

/** Short user-facing message for a Google sign-in outcome, or null on success. */
@Composable
fun googleOutcomeMessage(outcome: GoogleSignIn.Outcome, account: Account): String? =
    when (outcome) {
        // Ok gives null, so callers show nothing; the WrongAccount message takes the address
        // actually signed in as its first argument and the expected account's email as its second.
        GoogleSignIn.Outcome.Ok -> null
        is GoogleSignIn.Outcome.WrongAccount ->
            stringResource(Res.string.x1_google_wrong_account, outcome.signedInAs, account.email)
        is GoogleSignIn.Outcome.Failed -> oauthErrorMessage(outcome.error)
    }

/**
 * Maps an OAuth failure to a specific sentence; any other failure gets a generic message.
 */
@Composable
fun oauthErrorMessage(error: MailError): String = when {
    // Network is matched first. Authentication errors with any reason other than the three listed,
    // and every other MailError, fall through to the generic failure message.
    error is MailError.Network -> stringResource(Res.string.x1_google_network)
    error is MailError.Authentication && error.reason == AuthFailureReason.ACCESS_DENIED ->
        stringResource(Res.string.x1_google_denied)
    error is MailError.Authentication && error.reason == AuthFailureReason.SIGN_IN_TIMEOUT ->
        stringResource(Res.string.x1_google_timeout)
    error is MailError.Authentication && error.reason == AuthFailureReason.MAIL_SCOPE_MISSING ->
        stringResource(Res.string.q1_google_scope_missing)
    else -> stringResource(Res.string.x1_google_failed)
}

/**
 * A "Sign in with Google" button drawn with [GoogleG], [OneBText] and inline colours, which follow
 * the light or dark app surface.
 */
@Composable
fun GoogleSignInButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val c = OneBTheme.colors
    val src = rememberSource()
    val st = rememberInteraction(src, false)
    // The button colours depend on the app surface luminance only, not on the hover state.
    val dark = luminance(c.bgApp) < 0.4f
    // The threshold traces as follows: a black background has luminance 0 and gets the dark
    // palette, while mid grey (0.5 per channel) gives 0.5 and gets the light one.
    val fill = if (dark) Color(0xFF131314) else Color.White
    val stroke = if (dark) Color(0xFF8E918F) else Color(0xFF747775)
    // Only the text fades to half alpha when the button is disabled; the fill and the stroke keep
    // full opacity.
    val ink = (if (dark) Color(0xFFE3E3E3) else Color(0xFF1F1F1F)).copy(alpha = if (enabled) 1f else 0.5f)

    // With hover at 1 the fill sits 60% of the way to bgHover, and at 0 it is the plain fill, so
    // the tint never fully reaches the theme's hover colour.
    Row(
        modifier
            .height(36.dp)
            // Blends the fill towards the hover colour while hovered.
            .background(lerp(fill, c.bgHover, st.hover * 0.6f), OneBShapes.m)
            .then(Modifier.border(1.dp, stroke, OneBShapes.m))
            .focusRing(st)
            .fluentClickable(src, enabled, onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GoogleG(18.dp)
        Spacer(Modifier.width(10.dp))
        OneBText(text, style = OneBTheme.typography.bodyStrong, color = ink)
    }
}

/**
 * Weights the stored sRGB channel values with the Rec. 709 luma coefficients, without linearizing
 * them first, and ignores alpha.
 */
private fun luminance(c: Color): Float = 0.2126f * c.red + 0.7152f * c.green + 0.0722f * c.blue

/** Google "G": four brand-coloured arc segments with a blue crossbar. */
@Composable
fun GoogleG(size: Dp) {
    Box(Modifier.size(size)) {
        Canvas(Modifier.size(size)) {
            // The stroke is 20% of the side, and arcs are inset by half a stroke so the stroke's
            // outer edge touches the canvas edge; at 18dp this gives a 3.6dp stroke, a 1.8dp inset
            // and a 14.4dp arc box.
            val s = this.size.minDimension
            val stroke = s * 0.20f
            val pad = stroke / 2f
            val topLeft = Offset(pad, pad)
            val arcSize = Size(s - stroke, s - stroke)

            fun arcSegment(color: Color, startDeg: Float, sweepDeg: Float) = drawArc(
                color = color, startAngle = startDeg, sweepAngle = sweepDeg, useCenter = false,
                topLeft = topLeft, size = arcSize, style = Stroke(width = stroke),
            )
            // Angles are degrees clockwise from three o'clock. Red covers -150 to -40, yellow 150
            // to 210 (meeting red), green 40 to 150 and blue -10 to 40. This leaves -40 to -10
            // open as the gap in the G.
            arcSegment(Color(0xFFEA4335), -150f, 110f) // red
            arcSegment(Color(0xFFFBBC05), 150f, 60f) // yellow
            arcSegment(Color(0xFF34A853), 40f, 110f) // green
            // Because pad equals half the stroke, the crossbar's width reduces to s/2, so it ends
            // exactly at the right edge; at 18dp it spans x 9 to 18 and y 7.2 to 10.8.
            arcSegment(Color(0xFF4285F4), -10f, 50f) // blue
            // Crossbar in blue, extending from the centre to the right.
            drawRect(
                color = Color(0xFF4285F4),
                topLeft = Offset(s / 2f, s / 2f - stroke / 2f),
                size = Size(s / 2f - pad + stroke / 2f, stroke),
            )
        }
    }
}
