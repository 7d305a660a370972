/*
 * Draws the green split "Yes" button that accepts a screener sender. The main half and the chevron
 * are separate click targets: the main half calls onYes directly, and the chevron sets a
 * remembered flag that opens OneBMenu. The traysMode value controls two things at once, the inline
 * tray pill and which set of menu items appears. Every accept path ends in onYes with a tray, or
 * null, and a flag saying whether the choice should stick for this sender.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ScreenerSender
import com.zaldera.mail.core.model.Tray
import com.zaldera.mail.designsystem.MenuAnchor
import com.zaldera.mail.designsystem.OneBElevation
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.fluentShadow
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2_yes
import org.jetbrains.compose.resources.stringResource

/**
 * The green "Yes" button with a split menu: the main half accepts into the
 * default tray (checkmark + "Yes", plus an inline tray indicator when
 * [traysMode] is ON); the chevron opens the accept menu.
 */
@Composable
private fun YesSplit(s: ScreenerSender, accountName: String, onYes: (Tray?, Boolean) -> Unit) {
    val colors = OneBTheme.colors
    val green = yesGreen()
    // Set to true only by the chevron and to false by onDismiss; OneBMenu reads it as its expanded
    // state, and remember keeps it across recompositions.
    var menu by remember { mutableStateOf(false) }
    // Read once per composition, so the inline pill and the menu contents always follow the same
    // mode.
    val traysMode = traysMode()
    Box {
        // Shadow comes before clip, and clip before background, so the green fill takes the
        // control shape.
        Row(Modifier.height(40.dp).fluentShadow(OneBElevation.Sh2, colors.isDark, 6.dp)
            .clip(OneBShapes.control).background(green)) {
            // The main half sends a null tray and false, the same pair as the plain "pf2_yes" menu
            // item.
            Row(Modifier.fillMaxHeight()
                .fluentClickable(rememberSource()) { onYes(null, false) }.padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                OneBIcon(FluentIcons.checkmark, null, tint = Color.White, size = 16.dp)
                Spacer(Modifier.width(8.dp))
                OneBText(stringResource(Res.string.pf2_yes), style = OneBTheme.typography.bodyStrong, color = Color.White, maxLines = 1)
                if (traysMode) {
                    // The guessed tray indicator (icon + label) inline in the button.
                    Spacer(Modifier.width(8.dp))
                    // RoundedCornerShape(50) is a 50 percent corner radius, which gives a fully
                    // rounded pill.
                    Row(Modifier.background(Color.White.copy(alpha = 0.18f), androidx.compose.foundation.shape.RoundedCornerShape(50))
                        .padding(horizontal = 7.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The icon and the label both come from s.guess, the same tray that the
                        // "always" menu item commits.
                        OneBIcon(com.zaldera.mail.ui.calm.Trays.icon(s.guess), null, tint = Color.White, size = 12.dp)
                        Spacer(Modifier.width(4.dp))
                        OneBText(stringResource(com.zaldera.mail.ui.calm.Trays.label(s.guess)),
                            style = OneBTheme.typography.captionSmall.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold), color = Color.White, maxLines = 1)
                    }
                }
            }
            // A 1dp divider at 30 percent white separates the two click targets.
            Box(Modifier.width(1.dp).fillMaxHeight().background(Color.White.copy(alpha = 0.30f)))
            // The 34dp chevron target only opens the menu and never calls onYes itself.
            Box(Modifier.width(34.dp).fillMaxHeight().fluentClickable(rememberSource()) { menu = true }, contentAlignment = Alignment.Center) {
                OneBIcon(FluentIcons.chevronDown, null, tint = Color.White, size = 12.dp)
            }
        }
        OneBMenu(expanded = menu, onDismiss = { menu = false }, anchor = MenuAnchor.Below(primary = true), widthDp = 240.dp) {
            if (traysMode) {
                // Adds one accept item per tray in Trays.order, each calling onYes(t, false).
                com.zaldera.mail.ui.calm.Trays.order.forEach { t ->
                    item("pf2_tray_accept", listOf(com.zaldera.mail.ui.calm.Trays.label(t)), icon = com.zaldera.mail.ui.calm.Trays.icon(t)) { onYes(t, false) }
                }
                divider()
                // Shows the sender's email, or s.abbrev when email is null, and passes true
                // together with the guessed tray.
                item("pf2_always_tray", listOf(s.email ?: s.abbrev, stringResource(com.zaldera.mail.ui.calm.Trays.label(s.guess))), icon = FluentIcons.pin) { onYes(s.guess, true) }
            } else {
                item("pf2_yes", icon = FluentIcons.checkmark) { onYes(null, false) }
                item("screener_always_inbox", listOf(s.abbrev), icon = FluentIcons.pin) { onYes(null, true) }
                item("screener_reply", icon = FluentIcons.mailReply) { }
                divider()
                // These muted items pick Focused or Other explicitly, with the flag left false.
                item("pf2_accept_focused", listOf(s.abbrev), icon = FluentIcons.flag, muted = true) { onYes(com.zaldera.mail.ui.calm.Trays.Focused, false) }
                item("pf2_accept_other", icon = FluentIcons.mail, muted = true) { onYes(com.zaldera.mail.ui.calm.Trays.Other, false) }
            }
        }
    }
}
