/*
 * Renders the privacy settings section in Compose. It reads the current settings from the shared
 * services' settings flow and shows a protection banner, then rows whose switches launch
 * coroutines that write a new value through settingsSync with pushToServer set to true. No switch
 * holds its own state: each shows the collected setting and changes only when the settings flow
 * emits an update. The private SettingsToggle draws every switch. The trusted-senders row has no
 * switch and navigates through the main state instead.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.main.LocalMainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.settings_block_images
import com.zaldera.mail.ui.resources.settings_block_images_sub
import com.zaldera.mail.ui.resources.settings_keychain
import com.zaldera.mail.ui.resources.settings_keychain_sub
import com.zaldera.mail.ui.resources.settings_privacy
import com.zaldera.mail.ui.resources.settings_privacy_hero
import com.zaldera.mail.ui.resources.settings_privacy_hero_sub
import com.zaldera.mail.ui.resources.settings_privacy_lead
import com.zaldera.mail.ui.resources.settings_receipts
import com.zaldera.mail.ui.resources.settings_receipts_q
import com.zaldera.mail.ui.resources.settings_remote_content
import com.zaldera.mail.ui.resources.settings_security
import com.zaldera.mail.ui.resources.settings_strip_trackers
import com.zaldera.mail.ui.resources.settings_strip_trackers_sub
import com.zaldera.mail.ui.resources.settings_trusted
import com.zaldera.mail.ui.resources.settings_trusted_none
import com.zaldera.mail.ui.resources.settings_trusted_sub
import com.zaldera.mail.ui.resources.settings_warn_links
import com.zaldera.mail.ui.resources.settings_warn_links_sub
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Draws a pill-shaped switch whose track turns the success color when checked and the hair color
 * otherwise. Changing contentAlignment moves the 14 dp white knob to the end or the start. The
 * whole track is the click target. Because it keeps no state, onToggle must change whatever
 * supplies checked, or the switch never moves.
 */
@Composable
private fun SettingsToggle(checked: Boolean, onToggle: () -> Unit) {
    val c = OneBTheme.colors
    Box(
        Modifier.clip(CircleShape)
            .background(if (checked) c.success else c.hair)
            .clickable(onClick = onToggle).padding(2.dp)
            .size(width = 30.dp, height = 18.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(Modifier.size(14.dp).clip(CircleShape).background(Color.White))
    }
}

@Composable
fun PrivacySection() {
    val c = OneBTheme.colors
    val main = LocalMainState.current
    val services = LocalServices.current
    // collectAsState recomposes this section on each new settings value, and the locals below are
    // snapshots taken in that composition.
    val settings by services.settings.values.collectAsState()
    val scope = rememberCoroutineScope()
    val blockImages = settings.blockRemoteImages
    val warnLinks = settings.warnSuspiciousLinks
    // Read receipts are held as an ordinal and compared against ReadReceipts ordinals further
    // down.
    val receipts = settings.readReceipts.ordinal

    // The title is paired with a lead line under it.
    SectionTitle(stringResource(Res.string.settings_privacy), stringResource(Res.string.settings_privacy_lead))

    // Privacy posture banner (protected).
    Row(
        Modifier.padding(bottom = 18.dp).fillMaxWidth()
            .background(c.successTint, OneBShapes.xl)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBIcon(FluentIcons.shieldCheckmarkFilled, null, size = 28.dp, tint = c.success)
        Spacer(Modifier.width(14.dp))
        Column {
            OneBText(stringResource(Res.string.settings_privacy_hero), style = OneBTheme.typography.bodyStrong, color = c.text)
            OneBText(
                stringResource(Res.string.settings_privacy_hero_sub),
                style = OneBTheme.typography.caption, color = c.text2,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }

    // Remote content & tracking toggles.
    SubTitle(stringResource(Res.string.settings_remote_content))
    ToggleRow(FluentIcons.imageOff, stringResource(Res.string.settings_block_images),
        stringResource(Res.string.settings_block_images_sub)) {
        // On a click the row writes the opposite of the blockImages snapshot.
        SettingsToggle(blockImages) {
            // The launch runs in the composition's scope, so it is cancelled if this section
            // leaves composition before the write finishes.
            scope.launch { services.settingsSync.setRemoteContent(!blockImages, pushToServer = true) }
        }
    }
    ToggleRow(FluentIcons.eyeOff, stringResource(Res.string.settings_strip_trackers),
        stringResource(Res.string.settings_strip_trackers_sub)) {
        // stripTracking is read straight from settings instead of a local snapshot, but it comes
        // from the same collected value.
        SettingsToggle(settings.stripTracking) {
            scope.launch { services.settingsSync.setStripTracking(!settings.stripTracking, pushToServer = true) }
        }
    }

    // Trusted senders: first two names, then a count of the rest.
    val trusted = settings.trustedSenders.toList()
    // The subtitle lists at most two sender names and then counts the rest. For example, four
    // senders a, b, c and d give "a, b +2", and exactly two give "a, b" with no suffix. An empty
    // set shows the none text instead.
    ToggleRow(FluentIcons.people, stringResource(Res.string.settings_trusted),
        if (trusted.isEmpty()) stringResource(Res.string.settings_trusted_none)
        else stringResource(Res.string.settings_trusted_sub,
            trusted.take(2).joinToString(", ") + if (trusted.size > 2) " +${trusted.size - 2}" else "")) {
        // Only the small chevron is clickable here, and it opens the trusted senders screen
        // through the main state.
        OneBIcon(FluentIcons.chevronRight, null, Modifier.clickable { main.openTrustedSenders() },
            size = 11.dp, tint = OneBTheme.colors.text3)
    }

    Spacer(Modifier.height(16.dp))
    SubTitle(stringResource(Res.string.settings_receipts))
    ToggleRow(FluentIcons.mailRead, stringResource(Res.string.settings_receipts_q), null) {
        // The switch is on only when receipts equals Always. Clicking it while on sets Ask, and
        // clicking it from any other value sets Always, so from Ask the next value is Always.
        SettingsToggle(receipts == ReadReceipts.Always.ordinal) {
            val next = if (receipts == ReadReceipts.Always.ordinal) ReadReceipts.Ask else ReadReceipts.Always
            scope.launch { services.settingsSync.setReadReceipts(next, pushToServer = true) }
        }
    }

    Spacer(Modifier.height(16.dp))
    SubTitle(stringResource(Res.string.settings_security))
    ToggleRow(FluentIcons.link, stringResource(Res.string.settings_warn_links),
        stringResource(Res.string.settings_warn_links_sub)) {
        // The link warning works like the image toggle and writes the opposite of the warnLinks
        // snapshot.
        SettingsToggle(warnLinks) {
            scope.launch { services.settingsSync.setWarnSuspiciousLinks(!warnLinks, pushToServer = true) }
        }
    }
    // The keychain row passes empty trailing content, so it shows its text with no control.
    ToggleRow(FluentIcons.key, stringResource(Res.string.settings_keychain),
        stringResource(Res.string.settings_keychain_sub)) {}
}
