package com.zaldera.mail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.ui.common.AppPro
import com.zaldera.mail.ui.common.ProController
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.c3_badge
import com.zaldera.mail.ui.resources.c3_remove_key
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

/** Pro navigation badge: an amber pill, shown only while Pro is active. */
@Composable
fun ProNavBadge() {
    // A missing controller or status counts as inactive, so the badge stays hidden until a
    // controller exists.
    val status = AppPro.controller?.status?.collectAsState()
    val active = status?.value?.active ?: false
    if (!active) return
    Box(
        modifier = Modifier
            .background(Color(0xFFFFC94D), OneBShapes.pill)
            .border(1.dp, Color(0xFFE9A300), OneBShapes.pill)
            .padding(horizontal = 7.dp, vertical = 1.dp),
    ) {
        OneBText(
            text = stringResource(Res.string.c3_badge),
            style = OneBTheme.typography.captionSmall.copy(fontWeight = FontWeight.Bold),
            color = Color(0xFF5A3A00),
        )
    }
}

// Localized date/time formatting; on failure falls back to the raw input or an empty string.
private fun formatDate(iso: String?): String = runCatching {
    // A null iso makes LocalDate.parse throw, and runCatching turns that into an empty string.
    // Unparseable text is shown unchanged.
    LocalDate.parse(iso).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.getDefault()))
}.getOrElse { iso.orEmpty() }

/**
 * Epoch values outside the supported Instant range throw; the result is then an empty string.
 */
private fun formatDay(ms: Long): String = runCatching {
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.getDefault()))
}.getOrDefault("")

/**
 * Medium date with a short time, in the device zone and locale.
 */
private fun formatTime(ms: Long): String = runCatching {
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
        .format(
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                .withLocale(Locale.getDefault()),
        )
}.getOrDefault("")

@Composable
private fun inactiveProRemoveButton(c: ProController) {
    // remember(c) keeps one onClick lambda per controller, so recomposition does not build a new
    // one.
    OneBButton(text = stringResource(Res.string.c3_remove_key), onClick = remember(c) { { c.deactivate() } })
}
