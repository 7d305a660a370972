package com.zaldera.mail.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.designsystem.OneBAvatar
import com.zaldera.mail.designsystem.OneBChip
import com.zaldera.mail.designsystem.OneBChipStyle
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.blend
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.localServices
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.me
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

// ---- +kid -----------------------------------------------------------------

private val kidDay = DateTimeFormatter.ofPattern("EEE", Locale.getDefault())
/**
 * Both formatters take the default locale once, when the file is first loaded; later locale
 * changes are not picked up.
 */
private val kidTime = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())

@Composable
private fun KidRow(
    m: MessageSummary,
    own: Set<String>,
    myName: String?,
    folderName: String,
    onClick: () -> Unit,
) {
    val t = OneBTheme.colors
    val services = localServices.current
    val compact = OneBTheme.density.listLines == 1
    val source = rememberSource()
    val st = rememberInteraction(source)
    // Matching is case-insensitive only if the set holds lowercase addresses, since just the
    // sender side is lowercased here.
    val meMail = m.from.email.lowercase()
    val mine = meMail in own
    // Today: time only; within the last week: weekday and time; older: short date.
    val time = remember(m.date) {
        val z = m.date.atZone(services.clock.zone)
        val today = LocalDate.now(services.clock)
        val d = z.toLocalDate()
        if (d == today) {
            kidTime.format(z)
        } else if (!d.isBefore(today.minusDays(6))) {
            // Drops the dot some locales put after the abbreviated weekday.
            kidDay.format(z).replace(".", "") + " " + kidTime.format(z)
        } else {
            LocalDateFormatsFallback.short(z)
        }
    }
    val bg = blend(st, Color.Transparent, t.bgHover, t.bgPressed)
    // Outer padding comes before the background so the highlight is inset; the inner indent comes
    // after clickable so it stays inside the tap area.
    Row(
        Modifier.fillMaxWidth().height(OneBTheme.density.childHeight)
            .padding(horizontal = 6.dp)
            .background(bg, OneBShapes.l).fluentClickable(source, onClick = onClick)
            .padding(start = if (compact) 40.dp else 74.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBAvatar(if (mine) (myName ?: m.from.display) else m.from.display, size = 26.dp)
        Spacer(Modifier.width(8.dp))
        OneBText(if (mine) stringResource(Res.string.me) else m.from.display, Modifier.widthIn(max = 180.dp),
            style = OneBTheme.typography.body.copy(fontWeight = if (mine) OneBTheme.typography.strong else FontWeight.Normal),
            color = t.text2, maxLines = 1)
        if (folderName.isNotEmpty()) {
            Spacer(Modifier.width(8.dp))
            OneBChip(folderName, style = OneBChipStyle.Outline)
        }
        // Pushes the time to the end while keeping at least 8dp before it.
        Spacer(Modifier.weight(1f).widthIn(min = 8.dp))
        OneBText(time, style = OneBTheme.typography.caption, color = t.text3, maxLines = 1)
    }
}
