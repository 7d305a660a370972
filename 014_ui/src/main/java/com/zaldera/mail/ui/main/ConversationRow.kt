package com.zaldera.mail.ui.main

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.designsystem.OneBMotion
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBAvatar
import com.zaldera.mail.designsystem.OneBCountPill
import com.zaldera.mail.designsystem.animateFraction
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.onSecondaryClick
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.LocalDateFormats
import com.zaldera.mail.ui.common.ProIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.to_label
import com.zaldera.mail.ui.theme.LocalListPreview
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

@Composable
fun ConversationRow(
    c: Conversation,
    selected: Boolean,
    hideDivider: Boolean,
    accountColor: Color?,
    threaded: Boolean,
    open: Boolean,
    sentView: Boolean,
    own: Set<String>,
    myName: String?,
    removing: Boolean,
    forceHover: Boolean,
    onHover: (Boolean) -> Unit,
    onClick: () -> Unit,
    onToggleThread: () -> Unit,
    // Right-click anywhere on the row.
    onContextMenu: (Offset) -> Unit,
    onPlaced: ((Offset) -> Unit)?,
    actions: MailActions,
    // Shown in place of the formatted time.
    timeOverride: Pair<ImageVector, String>? = null,
    // A plain label, shown as a snooze chip when no rowChip is given.
    chip: String? = null,
    // A chip shown on its own line under the subject.
    rowChip: RowChip? = null,
    amount: String? = null,
) {
    // rowChip wins over chip, and it is null only when both are null. Both the 24dp height growth
    // and the preview rules key off this value.
    val chipShown = rowChip ?: chip?.let { RowChip(ProIcons.snooze, it) }
    val colors = OneBTheme.colors
    val density = OneBTheme.density
    val motion = OneBTheme.motion
    val formats = LocalDateFormats.current

    // Row interaction state; forceHover is handed through to it.
    val source: MutableInteractionSource = rememberSource()
    val st = rememberInteraction(source, forceHover)
    // The effect below is keyed on this flag, so onHover also runs once on first composition with
    // the starting value, not only on changes.
    val hovered = st.hovered
    // Report hover changes to the caller.
    LaunchedEffect(hovered) { onHover(st.hovered) }
    val hover = st.hover
    val sel = animateFraction(selected, motion.fast, "rowSel")
    // Both fractions run from 0 to 1. With sel 0 and hover 0 the row is transparent; with sel 1
    // and hover 1 it is bgSelectedHover. Intermediate values blend the two pairs, so selection and
    // hover animate independently.
    val bg = lerp(
        lerp(Color.Transparent, colors.bgHover, hover),
        lerp(colors.bgSelected, colors.bgSelectedHover, hover),
        sel,
    )

    // Removal animates 0→1: the row's height collapses and its graphics layer follows the same fraction.
    val gone by animateFloatAsState(
        targetValue = if (removing) 1f else 0f,
        animationSpec = tween(230, easing = OneBMotion.Decelerate),
        label = "remove",
    )

    // listLines: 1 = compact single line, 3 or more = roomy with a preview line.
    val compact = density.listLines == 1
    val roomy = density.listLines >= 3
    val unread = c.isUnread()
    // A single-message conversation shows no chevron and no count, even in threaded mode.
    val conv = threaded && c.messageCount > 1
    // The inbox leads with who wrote — except in Sent, where that would be you; there it
    // always leads with who it went to.
    val fromMe = c.latest.from.email.lowercase() in own
    val sender = if (sentView) {
        val to = c.latest.to.joinToString("; ") { a -> a.display.ifBlank { a.email } }
        stringResource(Res.string.to_label, to)
    } else {
        c.latest.from.display
    }
    // The avatar names the writer; on your own messages it uses your name, falling back to the sender line.
    val display = if (sentView || fromMe) myName ?: sender else c.latest.from.display
    val dividerColor = colors.strokeSubtle
    val dividerStart = if (compact) 36.dp else 66.dp
    // Non-compact rows with a chip grow by 24dp for the chip line.
    val extra = if (chipShown != null && !compact) 24.dp else 0.dp
    // The removal fraction collapses the row's height.
    val outer = Modifier.fillMaxWidth()
        .height((density.rowHeight + extra) * (1f - gone))
        .clipToBounds()
        .graphicsLayer { goneLayer(gone, this) }
        .let { if (onPlaced != null) it.onGloballyPositioned { coords -> onPlaced(coords.positionInWindow()) } else it }
        .drawBehind { dividerDraw(hideDivider, dividerColor, dividerStart) }
        .padding(horizontal = 6.dp)
        .background(bg, OneBShapes.l)
        .onSecondaryClick(onContextMenu)
        .fluentClickable(source, onClick = onClick)

    // Modifier order matters here. clipToBounds follows the height so content is cut off while the
    // row collapses. The divider is drawn before the 6dp padding, so it spans the full width while
    // the background is inset. Because the click handlers come after the padding, the 6dp side
    // gutters take no clicks.
    Box(modifier = outer) {
        // Account colour as a thin leading strip.
        if (accountColor != null) {
            // The inset is 10dp at rest and 8dp when selected, so a selected compact row pads its
            // strip by 5dp top and bottom.
            val inset by animateDpAsState(
                targetValue = if (selected) 8.dp else 10.dp,
                animationSpec = tween(motion.fast), label = "strip",
            )
            // Compact rows are shorter, so the strip's inset shrinks by 3dp.
            val vPad = if (compact) inset - 3.dp else inset
            Box(
                Modifier.padding(vertical = vPad).width(3.dp).fillMaxHeight()
                    .background(accountColor.copy(alpha = 0.9f), OneBShapes.s),
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth().fillMaxHeight().padding(start = 8.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ThreadChevron(conv, open, onToggleThread)
            Spacer(Modifier.width(10.dp))

            // The avatar shows on non-compact densities that give it a size.
            if (!compact) {
                // A density whose avatar size is zero hides the avatar and its 12dp gap.
                if (density.avatar > 0.dp) {
                    OneBAvatar(display, density.avatar)
                    Spacer(Modifier.width(12.dp))
                }
            }

            // Hovering a row swaps its trailing meta for the hover actions; the meta icons fade
            // out as the hover grows.
            val iconsAlpha = 1f - hover

            if (compact) {
                // One line: sender with the count beside it, then subject and preview, then the
                // trailing slot.
                Row(Modifier.width(160.dp), verticalAlignment = Alignment.CenterVertically) {
                    // fill = false lets a short sender stay short. A long one shrinks within the
                    // 160dp slot so the count pill keeps its room.
                    FromText(c, sender, unread, 14, Modifier.weight(1f, fill = false))
                    if (conv) { Spacer(Modifier.width(6.dp)); OneBCountPill(c.messageCount, selected) }
                }
                Spacer(Modifier.width(10.dp))
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    SubjectPreview(c, unread, preview = true)
                }
                Spacer(Modifier.width(8.dp))
                HoverSwap(
                    hover,
                    resting = { iconsRow(iconsAlpha, c, timeOverride, formats, unread) },
                    hovering = { hoverActions(c, st, actions) },
                )
            } else {
                // Sender and meta on top, subject beneath, each at a fixed height so nothing moves
                // when the trailing slot swaps.
                Column(Modifier.weight(1f)) {
                    // The top line is 22dp, plus a 2dp gap and a 20dp subject line. The chip line
                    // adds a 4dp gap and a 20dp row, which is the 24dp that extra reserves in the
                    // outer height.
                    Box(Modifier.fillMaxWidth().height(22.dp), contentAlignment = Alignment.CenterEnd) {
                        EdgeRow(
                            leading = { edgeLeading(c, sender, unread, conv, selected) },
                            trailing = {
                                edgeTrailing(st, iconsAlpha, c, amount, colors, timeOverride, formats, unread, actions)
                            },
                        )
                    }
                    Spacer(Modifier.height(2.dp))
                    Row(Modifier.fillMaxWidth().height(20.dp), verticalAlignment = Alignment.CenterVertically) {
                        // With a chip, or in roomy rows, the preview leaves this line; otherwise it
                        // follows the list-preview setting.
                        SubjectPreview(c, unread, preview = !roomy && chipShown == null && LocalListPreview.current)
                    }
                    if (chipShown != null) {
                        Spacer(Modifier.height(4.dp))
                        Row(Modifier.fillMaxWidth().height(20.dp), verticalAlignment = Alignment.CenterVertically) {
                            RowChipView(chipShown)
                            // The preview sits beside the chip only when list previews are on;
                            // otherwise the chip stands alone.
                            if (LocalListPreview.current) {
                                Spacer(Modifier.width(8.dp))
                                OneBText(
                                    c.latest.preview,
                                    style = OneBTheme.typography.body,
                                    color = colors.text3,
                                    maxLines = 1,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                    }
                    if (roomy) {
                        Spacer(Modifier.height(2.dp))
                        OneBText(
                            c.latest.preview,
                            modifier = Modifier.height(20.dp),
                            style = OneBTheme.typography.body, color = colors.text3,
                            maxLines = 1,
                        )
                    }
                }
            }
        }

    }
}

private const val MAX_KIDS = 25

/**
 * Locale.getDefault() is read once, when these formatters are first initialised. A later change of
 * the default locale is not reflected.
 */
private val kidDay = DateTimeFormatter.ofPattern("EEE", Locale.getDefault())
private val kidTime = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())
