package com.zaldera.mail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBCheckbox
import com.zaldera.mail.designsystem.animateFraction
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.focusRing
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.dx1_note_oauth
import com.zaldera.mail.ui.resources.dx1_note_pw_asked
import com.zaldera.mail.ui.resources.dx1_note_pw_included
import org.jetbrains.compose.resources.stringResource

/**
 * One selectable account row. Taps are ignored while locked.
 */
@Composable
private fun AccountRow(
    a: Account, on: Boolean, passwords: Boolean, locked: Boolean, onToggle: () -> Unit,
) {
    val c = OneBTheme.colors
    val src = rememberSource()
    val ist = rememberInteraction(src)
    val sel = animateFraction(on, OneBTheme.motion.fast, "dx1Acc")
    // Two-stage blend: the unselected colour follows hover, the selected one is a 45% accent tint
    // of the card. The sel fraction animates between them, so at sel = 0.5 the row sits halfway.
    val bg = lerp(lerp(c.bgCard, c.bgSubtle, ist.hover), lerp(c.bgCard, c.accentTint, 0.45f), sel)
    // Locked rows show at 60% alpha, applied to the dot, texts and icon rather than the whole row.
    val dim = if (locked) 0.6f else 1f
    Row(
        Modifier.padding(bottom = 6.dp).fillMaxWidth().background(bg, OneBShapes.L)
            .border(1.dp, lerp(c.strokeSubtle, c.accentStroke, sel), OneBShapes.L)
            .focusRing(ist, OneBShapes.L)
            .fluentClickable(src, !locked, onToggle)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox has its own handler and does not go through fluentClickable, so the locked
        // check is repeated here.
        OneBCheckbox(checked = on, onCheckedChange = { if (!locked) onToggle() })
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).background(c.account(a.color.ordinal).copy(alpha = dim), CircleShape))
                Spacer(Modifier.width(7.dp))
                OneBText(
                    a.displayName,
                    style = OneBTheme.typography.bodyStrong,
                    color = c.text.copy(alpha = dim),
                    maxLines = 1,
                )
            }
            // 15dp equals the 8dp dot plus the 7dp spacer, so the email and note line up under the
            // name.
            Column(Modifier.padding(start = 15.dp)) {
                OneBText(
                    a.email,
                    style = OneBTheme.typography.caption.copy(fontSize = 12.sp),
                    color = c.text3.copy(alpha = dim),
                    maxLines = 1,
                )
                // How the account's credentials travel: OAuth, included password, or asked on the phone.
                val (icon, text, tint) = when {
                    // OAuth is tested first, so the passwords flag never changes the note for
                    // OAuth accounts.
                    a.usesOAuth -> Triple(
                        FluentIcons.key,
                        stringResource(Res.string.dx1_note_oauth, a.oauthName),
                        c.text3,
                    )
                    // The warning tint marks that the password itself is included.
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
                    // The Row is top-aligned, so this nudge keeps the icon level with the first
                    // line when the note wraps to two lines.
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
