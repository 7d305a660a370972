package com.zaldera.mail.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.ReadReceipts
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBSegmented
import com.zaldera.mail.designsystem.OneBSwitch
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.settings_manage
import com.zaldera.mail.ui.resources.settings_receipts_ask
import com.zaldera.mail.ui.resources.settings_receipts_never
import com.zaldera.mail.ui.resources.settings_receipts_send
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Only blockImages changes; every other field keeps the value it had in the settings being copied.
 */
private fun privacyBlockImagesSet(
    scope: CoroutineScope,
    services: MailServices,
    value: Boolean,
) = privacySectionSet(scope, services) { it.copy(blockImages = value) }

@Composable
private fun privacyBlockImagesSwitch(
    blockImages: Boolean,
    scope: CoroutineScope,
    services: MailServices,
) = OneBSwitch(
    checked = blockImages,
    onCheckedChange = { privacyBlockImagesSet(scope, services, it) },
)

private fun privacyStripTrackersSet(
    scope: CoroutineScope,
    services: MailServices,
    value: Boolean,
) = privacySectionSet(scope, services) { it.copy(stripTrackers = value) }

/**
 * The checked value comes from the settings State through privacySectionSettings rather than from
 * a Boolean the caller passes in.
 */
@Composable
private fun privacyStripTrackersSwitch(
    scope: CoroutineScope,
    services: MailServices,
    settings: State<AppSettings>,
) = OneBSwitch(
    checked = privacySectionSettings(settings).stripTrackers,
    onCheckedChange = { privacyStripTrackersSet(scope, services, it) },
)

/**
 * With no MainState the button still shows, but tapping it does nothing.
 */
@Composable
private fun privacyManageButton(main: MainState?) = OneBButton(
    text = stringResource(Res.string.settings_manage),
    onClick = { main?.setTrustedSendersOpen(true) },
    style = OneBButtonStyle.Subtle,
)

// The selected segment index maps directly onto the ReadReceipts entries.
private fun privacyReceiptsSet(
    scope: CoroutineScope,
    services: MailServices,
    index: Int,
) = privacySectionSet(scope, services) { it.copy(readReceipts = ReadReceipts.entries[index]) }

/**
 * The labels must stay in the same order as ReadReceipts.entries, because the selected index is
 * turned straight into an entry when saved. Reordering the labels would save a different setting
 * from the one tapped.
 */
@Composable
private fun privacyReceiptsSegmented(
    receipts: Int,
    scope: CoroutineScope,
    services: MailServices,
) = OneBSegmented(
    options = listOf(
        stringResource(Res.string.settings_receipts_never),
        stringResource(Res.string.settings_receipts_ask),
        stringResource(Res.string.settings_receipts_send),
    ),
    selectedIndex = receipts,
    onSelect = { privacyReceiptsSet(scope, services, it) },
)

/**
 * Only warnBeforeOpeningLinks changes; every other field keeps its value.
 */
private fun privacyWarnLinksSet(
    scope: CoroutineScope,
    services: MailServices,
    value: Boolean,
) = privacySectionSet(scope, services) { it.copy(warnBeforeOpeningLinks = value) }

@Composable
private fun privacyWarnLinksSwitch(
    warnLinks: Boolean,
    scope: CoroutineScope,
    services: MailServices,
) = OneBSwitch(
    checked = warnLinks,
    onCheckedChange = { privacyWarnLinksSet(scope, services, it) },
)

/**
 * The action runs in a coroutine on the given scope, so the click handler returns before it
 * finishes, and cancelling the scope stops it.
 */
private fun keysSectionLaunch(
    scope: CoroutineScope,
    services: MailServices,
    index: Int,
) = scope.launch { keysSectionAction(services, index) }

// Draws a one-pixel line along the bottom edge.
private fun keysSectionDivider(
    colors: OneBColors,
    drawScope: DrawScope,
) = drawScope.drawLine(
    color = colors.strokeSubtle,
    start = Offset(0f, drawScope.size.height - 0.5f),
    end = Offset(drawScope.size.width, drawScope.size.height - 0.5f),
    strokeWidth = 1f,
)
