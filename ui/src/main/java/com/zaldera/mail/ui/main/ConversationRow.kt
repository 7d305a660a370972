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
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import com.zaldera.mail.designsystem.OneBChevron
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.blend
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.sp
import com.zaldera.mail.ui.resources.draft_prefix
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.zaldera.mail.designsystem.icons.FluentIcons
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.round
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.calm.PileHoverButtons
import com.zaldera.mail.ui.resources.main_cmd_delete
import com.zaldera.mail.ui.resources.main_mark_read
import com.zaldera.mail.ui.resources.main_mark_unread
import com.zaldera.mail.ui.resources.main_unflag
import com.zaldera.mail.ui.resources.main_cmd_flag
import com.zaldera.mail.ui.resources.main_cmd_pin
import com.zaldera.mail.ui.resources.main_cmd_unpin
import com.zaldera.mail.ui.resources.pf1_snooze_cmd
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.designsystem.OneBChip
import com.zaldera.mail.designsystem.OneBChipStyle
import com.zaldera.mail.ui.resources.me
import java.time.LocalDate
import androidx.compose.runtime.State
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.designsystem.InteractionFractions
import com.zaldera.mail.ui.common.DateFormats
import kotlin.jvm.internal.Ref
import com.zaldera.mail.designsystem.OneBColors
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.layout.LayoutCoordinates
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.designsystem.OneBCollapsible
import org.jetbrains.compose.resources.pluralStringResource
import com.zaldera.mail.ui.resources.q1_kids_more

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
    val chipShown = rowChip ?: chip?.let { RowChip(ProIcons.Snooze, it) }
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
    val goneState = animateFloatAsState(
        targetValue = if (removing) 1f else 0f,
        animationSpec = tween(230, easing = OneBMotion.Decelerate),
        label = "remove",
    )
    val gone by goneState

    // listLines: 1 = compact single line, 3 or more = roomy with a preview line.
    val compact = density.listLines == 1
    val roomy = density.listLines >= 3
    val unread = c.isUnread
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
        .graphicsLayer { graphicsLayerFade(goneState, this) }
        .let { if (onPlaced != null) it.onGloballyPositioned { coords -> onPlaced(coords.positionInWindow()) } else it }
        .drawBehind { drawDivider(hideDivider, dividerColor, dividerStart) }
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
                    SubjectPreview(c, unread, showPreview = true)
                }
                Spacer(Modifier.width(8.dp))
                HoverSwap(
                    hover,
                    normal = { iconsAndTime(iconsAlpha, c, timeOverride, formats, unread) },
                    actions = { hoverOverlay(c, st, actions) },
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
                            start = { ConversationRowContent(c, sender, unread, conv, selected) },
                            end = {
                                ConversationRowHoverSwap(st, iconsAlpha, c, amount, colors, timeOverride, formats, unread, actions)
                            },
                        )
                    }
                    Spacer(Modifier.height(2.dp))
                    Row(Modifier.fillMaxWidth().height(20.dp), verticalAlignment = Alignment.CenterVertically) {
                        // With a chip, or in roomy rows, the preview leaves this line; otherwise it
                        // follows the list-preview setting.
                        SubjectPreview(c, unread, showPreview = !roomy && chipShown == null && LocalListPreview.current)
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

/** A small label chip with an icon and a single line of text. */
@Composable
fun RowChipView(chip: RowChip) {
    val colors = OneBTheme.colors
    // The when has no else branch, so adding a tone will not compile until it is given a
    // background and foreground pair here.
    val (bg, fg) = when (chip.tone) {
        RowChip.Tone.ACCENT -> colors.accentTint to colors.accentText
        RowChip.Tone.DUE -> colors.warningTint to colors.warning
        RowChip.Tone.SOFT -> colors.bgPressed to colors.text2
        RowChip.Tone.AUTO -> colors.bgPressed to colors.text3
        RowChip.Tone.TYPE -> colors.bgPressed to colors.text2
    }
    // A TYPE chip draws its icon in the muted text color instead of the chip's foreground.
    val glyph = if (chip.tone == RowChip.Tone.TYPE) colors.text3 else fg
    Row(
        modifier = Modifier
            .background(bg, OneBShapes.pill)
            .padding(horizontal = 6.dp, vertical = 1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description of its own because the chip's text sits beside it.
        OneBIcon(chip.icon, null, size = 12.dp, tint = glyph)
        Spacer(Modifier.width(4.dp))
        OneBText(
            chip.text,
            style = OneBTheme.typography.captionSmall.copy(
                // Auto labels use a medium weight, the others the theme's strong weight.
                fontWeight = if (chip.tone == RowChip.Tone.AUTO) FontWeight.Medium else OneBTheme.typography.strong,
            ),
            color = fg,
            maxLines = 1,
        )
    }
}

/** The expand/collapse toggle for a thread. When not [visible] it keeps its
 *  slot but is fully transparent and not clickable. */
@Composable
private fun ThreadChevron(
    visible: Boolean,
    open: Boolean,
    onToggle: () -> Unit,
) {
    val colors = OneBTheme.colors
    val source = rememberSource()
    // This source is also passed to fluentClickable below, so presses and hovers on the toggle
    // drive both the background blend and the chevron tint.
    val interaction = rememberInteraction(source)
    val bg = interaction.blend(Color.Transparent, colors.bgPressed)
    // The 20dp box is always laid out, even when hidden, so rows with and without a toggle line
    // up.
    Box(
        modifier = Modifier
            .padding(start = 2.dp)
            .size(20.dp)
            .alpha(if (visible) 1f else 0f)
            .background(bg, OneBShapes.m)
            .let {
                // Click handling is attached only when visible, so a transparent toggle never
                // takes taps.
                if (visible) it.fluentClickable(
                    source = source,
                    onClick = onToggle,
                ) else it
            },
        contentAlignment = Alignment.Center,
    ) {
        if (visible) {
            // The tint moves from text3 toward text as the hover fraction goes from 0 to 1.
            OneBChevron(
                expanded = open,
                size = 12.dp,
                tint = lerp(colors.text3, colors.text, interaction.hover),
            )
        }
    }
}

/** Single sender text, prefixed with a draft marker when the conversation has a draft. */
@Composable
private fun FromText(c: Conversation, sender: String, unread: Boolean, size: Int, modifier: Modifier) {
    val colors = OneBTheme.colors
    val type = OneBTheme.typography
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        val base = type.bodyLarge.copy(
            fontSize = size.sp,
            fontWeight = if (unread) type.strong else FontWeight.Normal,
        )
        if (c.hasDraft) {
            // The trailing space separates the marker from the sender, and the marker stays bold
            // even when the conversation is read.
            OneBText(stringResource(Res.string.draft_prefix) + " ", style = base.copy(fontWeight = type.strong), color = colors.danger, maxLines = 1)
        }
        OneBText(sender, style = base, color = colors.text, maxLines = 1)
    }
}

/**
 * Subject and preview side by side on one line. The subject is measured first and keeps the
 * bolder/accent unread treatment; the preview takes the width that is left and is dropped
 * when that room is too small.
 */
@Composable
private fun RowScope.SubjectPreview(c: Conversation, unread: Boolean, showPreview: Boolean) {
    val colors = OneBTheme.colors
    val type = OneBTheme.typography
    val preview = if (showPreview) c.latest.preview else ""
    Layout(
        modifier = Modifier.weight(1f),
        measurePolicy = remember(preview) {
            MeasurePolicy { measurables, constraints ->
                // Measure without a minimum width so the subject reports its own width and the
                // preview only gets the room left over.
                val unbounded = constraints.copy(minWidth = 0)
                val subject = measurables[0].measure(unbounded)
                val gap = 6.dp.roundToPx()
                // For example, with a 300 px maximum, a 200 px subject and a 6 px gap, the preview
                // gets 94 px. A subject that fills the row leaves 0, never a negative width.
                val previewSpace = (constraints.maxWidth - subject.width - gap).coerceAtLeast(0)
                // When the preview is dropped, the second child is never measured or placed.
                val previewPlaceable = if (preview.isBlank() || previewSpace < 8) {
                    null // too little room to read anything useful — omit rather than show an ellipsis stub
                } else {
                    measurables[1].measure(unbounded.copy(maxWidth = previewSpace))
                }
                // Both children centre vertically inside one shared height.
                val height = maxOf(subject.height, previewPlaceable?.height ?: 0)
                layout(constraints.maxWidth, height) {
                    // Integer division rounds the offset down, so a 15 px subject in a 20 px row
                    // sits at 2.
                    subject.place(0, (height - subject.height) / 2)
                    if (previewPlaceable != null) {
                        previewPlaceable.place(subject.width + gap, (height - previewPlaceable.height) / 2)
                    }
                }
            }
        },
        content = {
            val subject = c.latest.subject.ifBlank { c.subject }
            OneBText(
                subject,
                style = if (unread) type.body.copy(fontWeight = type.strong) else type.body,
                color = if (unread) colors.accentText else colors.text2,
                maxLines = 1,
            )
            OneBText(preview, style = type.body, color = colors.text3, maxLines = 1)
        },
    )
}

@Composable
private fun RowIcons(c: Conversation) {
    val colors = OneBTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Reset each time this block runs, so gaps depend only on which flags are currently set.
        // With only pinned and flagged, the pin gets 0.dp and the flag 4.dp.
        var first = true
        // The first icon shown gets no leading gap.
        fun gap(): Dp { val g = if (first) 0.dp else 4.dp; first = false; return g }
        // Icons always appear as attachment, pin, flag; with none set the Row is empty.
        if (c.hasAttachments) { Spacer(Modifier.width(gap())); OneBIcon(FluentIcons.attach, null, size = 18.dp, tint = colors.text3) }
        if (c.pinned)         { Spacer(Modifier.width(gap())); OneBIcon(FluentIcons.pinFilled, null, size = 18.dp, tint = colors.pin) }
        if (c.flagged)        { Spacer(Modifier.width(gap())); OneBIcon(FluentIcons.flagFilled, null, size = 18.dp, tint = colors.flag) }
    }
}

@Composable
private fun AccentTime(icon: ImageVector, text: String) {
    val colors = OneBTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        OneBIcon(icon, null, size = 14.dp, tint = colors.accentText)
        Spacer(Modifier.width(4.dp))
        OneBText(
            text,
            style = OneBTheme.typography.caption.copy(fontWeight = OneBTheme.typography.strong),
            color = colors.accentText,
            maxLines = 1,
        )
    }
}

@Composable
private fun TimeText(text: String, unread: Boolean) {
    val colors = OneBTheme.colors
    OneBText(
        text,
        modifier = Modifier.widthIn(min = 34.dp),
        style = OneBTheme.typography.caption.copy(
            fontWeight = if (unread) OneBTheme.typography.strong else FontWeight.Normal,
            textAlign = TextAlign.End,
        ),
        color = if (unread) colors.accentText else colors.text3,
        maxLines = 1,
    )
}

// Hover action bar of a conversation row: delete, mark read, flag or pin, and snooze.
@Composable
private fun HoverActions(
    c: Conversation,
    hover: Float,
    actions: MailActions,
    modifier: Modifier,
) {
    // Hover at or below 0.01 composes nothing, so a faded-out bar leaves no invisible buttons that
    // could still take clicks.
    if (hover <= 0.01f) return
    val tokens = OneBTheme.colors
    // Opacity follows hover, so the bar fades with it.
    Row(modifier.alpha(hover), Arrangement.Start, Alignment.Top) {
        // One shared button factory keeps size, icon size and hover/pressed colors identical. It
        // is also passed to PileHoverButtons so pile buttons match.
        val btn: @Composable (icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) -> Unit =
            { icon, label, tint, onClick ->
                OneBIconButton(icon, label, onClick, size = 32.dp, iconSize = 20.dp,
                    tint = tint, hoverBackground = tokens.bgPressed, pressedBackground = tokens.stroke)
            }
        btn(FluentIcons.delete, stringResource(Res.string.main_cmd_delete), tokens.text2, { actions.delete(c) })
        btn(
            if (c.isUnread) FluentIcons.mailRead else FluentIcons.mailUnread,
            stringResource(if (c.isUnread) Res.string.main_mark_read else Res.string.main_mark_unread),
            tokens.text2, { actions.setSeen(c) }
        )
        // When piles are available, the pile buttons take the place of the stock Flag button.
        val services = LocalServices.current
        // Any missing link in pro, inbox or piles yields null and falls back to the Flag button.
        val piles = services.pro?.inbox?.piles
        if (piles != null) {
            PileHoverButtons(c, btn)
        } else {
            btn(
                if (c.flagged) FluentIcons.flagFilled else FluentIcons.flag,
                stringResource(if (c.flagged) Res.string.main_unflag else Res.string.main_cmd_flag),
                if (c.flagged) tokens.flag else tokens.text2, { actions.toggleFlag(c) }
            )
        }
        // With pro services and a main state, snooze takes the place of Pin.
        val main = LocalMainState.current
        // Snooze needs both pro services and a main state to receive the request. Missing either,
        // Pin is shown instead.
        if (services.pro != null && main != null) {
            var at by remember { mutableStateOf(IntOffset.Zero) }
            // Records the snooze button's window position on every layout. The click lambda reads
            // it when clicked, so the request carries the latest position. It stays IntOffset.Zero
            // until the first layout.
            Box(Modifier.onGloballyPositioned { at = it.positionInWindow().round() }) {
                btn(
                    ProIcons.Snooze, stringResource(Res.string.pf1_snooze_cmd),
                    tokens.danger,
                    { main.snoozeRequest = SnoozeRequest(c, at) },
                )
            }
        } else {
            btn(
                if (c.pinned) FluentIcons.pinFilled else FluentIcons.pin,
                stringResource(if (c.pinned) Res.string.main_cmd_unpin else Res.string.main_cmd_pin),
                tokens.text2, { actions.togglePin(c) }
            )
        }
    }
}

// ---- +kid -----------------------------------------------------------------

@Composable
private fun KidRow(
    m: MessageSummary,
    own: Set<String>,
    myName: String?,
    folderName: String,
    onClick: () -> Unit,
) {
    val t = OneBTheme.colors
    val services = LocalServices.current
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
    val bg = st.blend(Color.Transparent, t.bgHover, t.bgPressed)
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

// Hover-swap and edge-row layouts, which place two composable slots side by side, and two small
// helpers that read the current values of state delegates used by the row.

@Composable
fun HoverSwap(
    hover: Float,
    normal: @Composable () -> Unit,
    actions: @Composable () -> Unit,
) {
    // Keyed on hover so a new hover value rebuilds the policy and remeasures. Without the key, the
    // old hover would stay captured.
    val measurePolicy = remember(hover) {
        MultiContentMeasurePolicy { measurables, constraints ->
            val n = measurables[0]
            val a = measurables[1]
            // With minWidth cleared, each slot reports its own width instead of being stretched to
            // the parent's minimum.
            val loose = constraints.copy(minWidth = 0)
            val np = n.firstOrNull()?.measure(loose)
            val ap = a.firstOrNull()?.measure(loose)
            val nw = np?.width ?: 0
            val aw = ap?.width ?: 0
            // Width grows from the normal slot's width toward the wider slot as hover goes from 0 to 1.
            val w = (nw + (maxOf(nw, aw) - nw) * hover.coerceIn(0f, 1f))
                .toInt().coerceAtMost(constraints.maxWidth)
            val h = maxOf(np?.height ?: 0, ap?.height ?: 0)
            // Both slots are right-aligned and vertically centred.
            layout(w, h) {
                np?.let { it.place(w - nw, (h - it.height) / 2) }
                // Example: nw=40, aw=100, hover=0.5 gives w=70, so the actions slot sits at x=-30
                // and starts left of the layout.
                ap?.let { it.place(w - aw, (h - it.height) / 2) }
            }
        }
    }
    Layout(listOf(normal, actions), measurePolicy = measurePolicy)
}

@Composable
fun EdgeRow(start: @Composable () -> Unit, end: @Composable () -> Unit) {
    // Start slot fills from the left edge, end slot is right-aligned.
    val measurePolicy = remember {
        MultiContentMeasurePolicy { measurables, constraints ->
            val start = measurables.getOrNull(0)?.firstOrNull()
            val end = measurables.getOrNull(1)?.firstOrNull()
            val maxW = constraints.maxWidth
            val maxH = constraints.maxHeight
            val endPlacement = end?.measure(
                constraints.copy(minWidth = 0, minHeight = 0),
            )
            // The end slot is measured first so the start slot gets only the width that is left.
            val startW = maxW - (endPlacement?.width ?: 0)
            val startPlacement = start?.measure(
                Constraints.fixed(startW.coerceAtLeast(0), maxH),
            )
            layout(maxW, maxH) {
                startPlacement?.place(0, 0)
                endPlacement?.place(
                    maxW - endPlacement.width,
                    0,
                )
            }
        }
    }
    Layout(
        contents = listOf(start, end),
        modifier = Modifier.fillMaxWidth(),
        measurePolicy = measurePolicy,
    )
}

// Reads the current value of the row's inset delegate.
private fun inset(insetDelegate: State<Dp>): Dp =
    insetDelegate.value

// Reads the current value of the row's gone delegate.
private fun gone(goneDelegate: State<Float>): Float =
    goneDelegate.value

/** No gap before the first icon, 4.dp before each later one. */
private fun rowIconsGap(first: Ref.BooleanRef): Dp = if (first.element) {
    // Clearing the flag here is what makes only the first call return no gap, so each row needs a
    // fresh Ref set to true.
    first.element = false
    0.dp
} else {
    4.dp
}

/** Current value of the thread's message list. */
private fun threadKids(messages: State<List<MessageSummary>>): List<MessageSummary> = messages.value

/** Row text for one address. */
private val Address.displayName: String
    get() = display

/**
 * The divider starts 6.dp past dividerStart and stops 12.dp before the right edge. For a 360.dp
 * row with dividerStart 72.dp, it runs from 78.dp and is 270.dp wide, drawn 1.dp high along the
 * top.
 */
private fun DrawScope.drawDivider(hideDivider: Boolean, dividerColor: Color, dividerStart: Dp) {
    if (!hideDivider) {
        drawRect(
            color = dividerColor,
            topLeft = Offset(dividerStart.toPx() + 6.dp.toPx(), 0f),
            size = Size(
                size.width - dividerStart.toPx() - 18.dp.toPx(),
                1.dp.toPx(),
            ),
        )
    }
}

/** Reports the row's position in window coordinates into [onPlaced]. */
private fun Modifier.reportPosition(onPlaced: (Offset) -> Unit): Modifier = this.onGloballyPositioned { coords ->
    onPlaced(coords.positionInWindow())
}

/** Icons + time as one group: icons to the left of the time, faded by [iconsAlpha]. */
@Composable
private fun iconsAndTime(
    iconsAlpha: Float,
    c: Conversation,
    timeOverride: Pair<ImageVector, String>?,
    formats: DateFormats,
    unread: Boolean,
) {
    Row(
        modifier = Modifier.alpha(iconsAlpha),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowIcons(c)
        Spacer(Modifier.width(8.dp))
        // A non-null override replaces the formatted date entirely.
        if (timeOverride != null) {
            AccentTime(timeOverride.first, timeOverride.second)
        } else {
            TimeText(formats.short(c.date), unread)
        }
    }
}

/** Hover actions, nudged 4.dp to the right. */
@Composable
private fun hoverOverlay(c: Conversation, st: InteractionFractions, actions: MailActions) {
    HoverActions(c = c, hover = st.hover, actions = actions, modifier = Modifier.offset(x = 4.dp))
}

private fun graphicsLayerFade(gone: State<Float>, scope: GraphicsLayerScope) {
    // Fades the row out and slides it 16.dp to the left as it goes.
    scope.alpha = 1f - gone(gone)
    // translationX is in pixels, so 16.dp is converted in the layer's density. At a fraction of
    // 0.5 the row is half transparent and sits 8.dp left.
    scope.translationX = -with(scope) { 16.dp.toPx() } * gone(gone)
}

// Sender line of a conversation row, followed by the message count when it is a thread.
@Composable
private fun ConversationRowContent(
    c: Conversation, sender: String, unread: Boolean, conv: Boolean, selected: Boolean,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With fill = false the sender text takes only the width it needs, so the pill sits right
        // after a short name, while a long name is limited to the width left after the pill and
        // the pill stays on screen.
        FromText(c, sender, unread, 15, Modifier.weight(1f, fill = false))
        if (conv) {
            Spacer(Modifier.width(6.dp))
            OneBCountPill(c.messageCount, selected = selected)
        }
    }
}

// Trailing area of a conversation row: icons, amount and time, swapped for the actions on hover.
@Composable
private fun ConversationRowHoverSwap(
    st: InteractionFractions, iconsAlpha: Float, c: Conversation, amount: String?,
    colors: OneBColors, timeOverride: Pair<androidx.compose.ui.graphics.vector.ImageVector, String>?,
    formats: DateFormats, unread: Boolean, actions: MailActions,
) {
    HoverSwap(
        st.hover,
        normal = {
            Row(modifier = Modifier.alpha(iconsAlpha), verticalAlignment = Alignment.CenterVertically) {
                RowIcons(c)
                Spacer(Modifier.width(8.dp))
                if (amount != null) {
                    OneBText(amount, style = OneBTheme.typography.caption.copy(fontWeight = OneBTheme.typography.strong),
                        color = colors.text2, maxLines = 1)
                    // This gap belongs to the amount, so a null amount leaves a single 8dp gap
                    // before the time.
                    Spacer(Modifier.width(8.dp))
                }
                // An override replaces the formatted date entirely, and unread is not passed to
                // it.
                if (timeOverride != null) AccentTime(timeOverride.first, timeOverride.second)
                else TimeText(formats.short(c.date), unread)
            }
        },
        // The action block is shifted 4dp along x.
        actions = { HoverActions(c, st.hover, actions, Modifier.offset(x = 4.dp)) },
    )
}

/** Window position of the row's bottom-left corner, used to place the hover actions. */
private fun hoverActionsOffset(at: MutableState<IntOffset?>, coords: LayoutCoordinates) {
    val pos = coords.positionInWindow()
    // positionInWindow is the top-left corner, so the height is added to reach the bottom edge. A
    // row at y=100.6 with height 48 gives y=148, because toInt truncates.
    at.value = IntOffset(pos.x.toInt(), (pos.y + coords.size.height).toInt())
}

/**
 * The expanded children of a thread row, newest first, read from the
 * store's messages for the conversation.
 */
@Composable
private fun threadKidsContent(
    c: Conversation,
    folders: List<Folder>,
    own: Set<String>,
    myName: String?,
    onClick: () -> Unit,
) {
    val services = LocalServices.current
    // Keyed on the conversation id so the flow is rebuilt when the row shows another thread. Until
    // it emits, there are no child rows.
    val kids by remember(c.id) { services.store.conversationMessages(c.id) }
        .collectAsState(initial = emptyList())
    // Recomputed only when the folder list changes. A folder id not found here shows as an empty
    // name.
    val folderName = remember(folders) { folders.associateBy { it.id }.mapValues { it.value.name } }
    Column(Modifier.fillMaxWidth()) {
        // Newest first, at most 25 rows; the rest is summed up in one row.
        val sorted = kids.sortedByDescending { it.date }
        val shown = sorted.take(MAX_KIDS)
        shown.forEach { m ->
            KidRow(m, own, myName, folderName[m.folderId].orEmpty(), onClick)
        }
        if (sorted.size > MAX_KIDS) {
            // 30 messages give 25 rows plus one row counting 5.
            MoreKidsRow(more = sorted.size - MAX_KIDS, onClick = onClick)
        }
    }
}

@Composable
fun ThreadKids(
    c: Conversation,
    open: Boolean,
    own: Set<String>,
    myName: String?,
    folders: List<Folder>,
    onClick: () -> Unit,
) = OneBCollapsible(open) {
    threadKidsContent(c, folders, own, myName, onClick)
}

@Composable
private fun MoreKidsRow(more: Int, onClick: () -> Unit) {
    val colors = OneBTheme.colors
    val source = rememberSource()
    val interac = rememberInteraction(source)
    val compact = OneBTheme.density.listLines == 1
    // The 6dp inset comes before background, so the hover highlight stays inside the row. The
    // start padding comes after the clickable, so it only indents the text.
    Row(Modifier.fillMaxWidth().height(OneBTheme.density.childHeight)
        .padding(horizontal = 6.dp)
        .background(interac.blend(Color.Transparent, colors.bgHover, colors.bgPressed), OneBShapes.l)
        .fluentClickable(source, onClick = onClick).padding(start = if (compact) 40.dp else 74.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The first count picks the plural form and the second fills the number in the text.
        OneBText(pluralStringResource(Res.plurals.q1_kids_more, more, more), style = OneBTheme.typography.body, color = colors.accentText, maxLines = 1)
    }
}
