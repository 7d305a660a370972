/*
 * Helpers for showing mail attachments in the reader. fileKind maps a file name or MIME type to a
 * short label and a color, and FileBadge paints that pair as a small tile with a folded corner.
 * humanSize turns a byte count into a readable size, and AttachmentCard lays the badge, name and
 * size out in a clickable row that reacts to hover. richText turns inline `<b>` markup into bold
 * spans, and ToolSeparator draws a thin divider between toolbar groups.
 */
package com.zaldera.mail.ui.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zaldera.mail.designsystem.OneBElevation
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.animateFraction
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.fluentShadow
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.designsystem.icons.FluentIcons

import java.text.NumberFormat
import java.util.Locale

/** Parses simple `<b>..</b>` markup into an AnnotatedString. */
fun richText(s: String, bold: FontWeight = FontWeight.SemiBold): AnnotatedString = buildAnnotatedString {
    // Trace for "a<b>x</b>c": "a" is appended, x is appended bold, i jumps to 9, and the next pass
    // finds no tag and appends "c". Tags inside a bold run are not parsed, so a nested "<b>" is
    // shown as literal text.
    var i = 0
    while (i < s.length) {
        val open = s.indexOf("<b>", i)
        if (open < 0) { append(s.substring(i)); break }
        append(s.substring(i, open))
        // The search starts after "<b>" so the opening tag is never matched as part of its own
        // close. If there is no "</b>", the rest of the string is bold.
        val close = s.indexOf("</b>", open + 3)
        val end = if (close < 0) s.length else close
        pushStyle(SpanStyle(fontWeight = bold))
        append(s.substring(open + 3, end))
        pop()
        // This skips the four characters of "</b>". With an unclosed tag, end + 4 would pass the
        // end of the string, so it is capped and the loop ends.
        i = (end + 4).coerceAtMost(s.length)
    }
}

fun humanSize(bytes: Long, locale: Locale = Locale.getDefault()): String {
    val nf = NumberFormat.getNumberInstance(locale).apply {
        maximumFractionDigits = 1
        minimumFractionDigits = 0
    }
    // Example: 1,500,000 bytes gives 1.43 in binary megabytes, which is shown as "1.4 MB". In the
    // KB branch the division is on Long, so 1536 bytes gives "1 KB".
    return when {
        bytes >= 1_073_741_824 -> "${nf.format(bytes / 1_073_741_824.0)} GB"
        bytes >= 1_000_000 -> "${nf.format(bytes / 1_048_576.0)} MB"
        bytes >= 1_024 -> "${(bytes / 1024).toString()} KB"
        else -> "$bytes B"
    }
}

/** File-kind label and color, chosen by extension or MIME type. */
fun fileKind(name: String, mime: String): Pair<String, Color> {
    // Only the text after the last dot is used, so "a.tar.gz" gives "gz". The extension is cut to
    // four characters, which keeps "jpeg" and "docx" whole.
    val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT).take(4)
    val color = when {
        ext in setOf("doc", "docx", "odt", "rtf") -> Color(0xFF2F6FD6)
        ext in setOf("xls", "xlsx", "ods", "csv") -> Color(0xFF1C8A4C)
        ext == "pdf" -> Color(0xFFD2412F)
        ext in setOf("ppt", "pptx", "odp") -> Color(0xFFC4501F)
        // The extension checks above are tried first, so a known document extension wins over an
        // image MIME type. An image MIME type still colors a file that has no extension.
        mime.startsWith("image/") || ext in setOf("jpg", "jpeg", "png", "gif", "webp", "heic") -> Color(0xFF8A57C9)
        ext in setOf("zip", "rar", "7z", "gz", "tar") -> Color(0xFF8B6A2E)
        else -> Color(0xFF5E6B7A)
    }
    // A name with no dot gets the label "FILE".
    return ext.ifEmpty { "file" }.uppercase(Locale.ROOT) to color
}

/** 32×36 typed file badge: kind-colored rounded rect, white 8.5sp uppercase label, folded corner. */
@Composable
fun FileBadge(name: String, mime: String, modifier: Modifier = Modifier) {
    val (label, color) = fileKind(name, mime)
    val cardColor = OneBTheme.colors.bgCard
    Box(
        modifier = modifier
            .size(32.dp, 36.dp)
            .clip(OneBShapes.m)
            .background(color)
            .drawWithContent {
                // Content is drawn first, so the corner triangles paint over the badge color. The
                // label sits at the bottom and stays clear of the corner.
                drawContent()
                // Folded corner: a small triangle punched top-right in the card color.
                val corner = 10.dp.toPx()
                // The upper-right half of the corner square is filled with the card color, so it
                // looks cut away against the card.
                val path = Path().apply {
                    moveTo(size.width - corner, 0f)
                    lineTo(size.width, 0f)
                    lineTo(size.width, corner)
                    close()
                }
                drawPath(path, cardColor)
                // The lower-left half of the same square is tinted translucent white over the
                // badge color to show the turned-down flap.
                val fold = Path().apply {
                    moveTo(size.width - corner, 0f)
                    lineTo(size.width, corner)
                    lineTo(size.width - corner, corner)
                    close()
                }
                drawPath(fold, Color.White.copy(alpha = 0.45f))
            },
        contentAlignment = Alignment.BottomCenter,
    ) {
        OneBText(
            label,
            Modifier.padding(bottom = 5.dp),
            OneBTheme.typography.captionSmall.copy(fontSize = 8.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.3.sp),
            Color.White,
            maxLines = 1,
        )
    }
}

/** Attachment card with file badge, name, size and an optional overflow button. */
@Composable
fun AttachmentCard(
    name: String,
    mime: String,
    size: Long,
    onOpen: () -> Unit,
    onMore: (() -> Unit)?,
    modifier: Modifier = Modifier,
    moreLabel: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val colors = OneBTheme.colors
    val src = rememberSource()
    val st = rememberInteraction(src)
    // hover is a fraction from 0 to 1. It blends the border color and drives the shadow.
    val hover = st.hover
    // The click modifier comes before padding, so the whole card, padding included, responds to
    // taps.
    Row(
        modifier = modifier
            .widthIn(min = 236.dp, max = 340.dp)
            .height(58.dp)
            .fluentShadow(OneBElevation.Sh4, colors.isDark, 8.dp, hover)
            .background(colors.bgCard, OneBShapes.xl)
            .border(1.dp, lerp(colors.stroke, colors.strokeStrong, hover), OneBShapes.xl)
            .fluentClickable(src, onClick = onOpen)
            .padding(start = 10.dp, end = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FileBadge(name, mime)
        Spacer(Modifier.width(12.dp))
        // A weight with fill = false lets a long name shrink and clip to one line. This keeps the
        // trailing content and the overflow button visible.
        Column(Modifier.weight(1f, fill = false).padding(end = 6.dp), verticalArrangement = Arrangement.Top) {
            OneBText(name, style = OneBTheme.typography.body, color = colors.text, maxLines = 1)
            OneBText(humanSize(size), style = OneBTheme.typography.caption, color = colors.text3, maxLines = 1)
        }
        trailing?.invoke()
        // The button is only composed when a handler is given. Its alpha animates between hidden
        // and shown as hover crosses 0.5.
        if (onMore != null) {
            // Overflow button fades in on hover.
            val overAlpha by rememberUpdatedState(
                animateFraction(hover > 0.5f, OneBTheme.motion.fast, "attMore"),
            )
            OneBIconButton(
                FluentIcons.moreHorizontal, moreLabel, onMore, modifier = Modifier.alpha(overAlpha),
                size = 32.dp,
            )
        }
    }
}

/** Vertical hairline between toolbar groups. */
@Composable
fun ToolSeparator(modifier: Modifier = Modifier) {
    // Padding is applied before size, so the divider takes 13dp of width while only the 1dp line
    // is filled.
    Box(
        modifier
            .padding(horizontal = 6.dp)
            .size(width = 1.dp, height = 24.dp)
            .background(OneBTheme.colors.stroke),
    )
}
