/*
 * Draws mail conversation rows for a threaded list and wraps them in a horizontal swipe gesture.
 * ConversationRow lays out avatar, sender line, subject and preview. Its background blends rest,
 * selected and pressed colours, and unread mail gets an accent bar. highlighted marks each
 * case-insensitive occurrence of a search term in subject and preview. SwipeableConversationRow
 * offsets a ConversationRow by a drag and reveals the matching action behind it, with haptics when
 * the armed state changes; on release it commits, dismisses or springs back. ListGroupHeader and
 * RowDivider supply collapsible section headers and separators.
 */
package com.zaldera.mail.designsystem.touch

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBMotion
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.FluentIcons
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Moves the animatable to next at once, with no animation, and suspends until the new value is
 * set.
 */
internal suspend fun snapOffset(offset: Animatable<Float, AnimationVector1D>, next: Float) = offset.snapTo(next)

/**
 * Threaded-list row in both densities.
 * Search terms are highlighted in subject and preview.
 */
@Composable
fun ConversationRow(
    model: ConversationRowModel,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    dense: Boolean = false,
    onCard: Boolean = false,
    highlight: String? = null,
) {
    val c = OneBTheme.colors
    val t = OneBTheme.touch
    val interaction = remember { MutableInteractionSource() }
    // The same interaction source is passed to touchClickable below, so this fraction is fed by
    // this row's own touches.
    val pressed = rememberPressFraction(interaction)
    // Animates between 0 and 1, so selection fades in and out instead of switching colour at once.
    val selFraction by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = OneBTheme.motion.tween(OneBTheme.motion.normal),
        label = "rowSel",
    )
    val restBg = if (onCard) c.bgCard else c.bgApp
    // Selection is blended first and press on top, so press wins. With selFraction 1 and pressed
    // 0.5, the colour sits halfway between bgSelected and bgPressed.
    val bg = lerp(lerp(restBg, c.bgSelected, selFraction), c.bgPressed, pressed)
    val accent = c.accent

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(bg)
            .drawBehind {
                // The unread bar is drawn behind the content, inside the row's 16dp start padding,
                // 4dp from the edge.
                if (model.unread) {
                    // Starting 16dp down and 32dp shorter than the row leaves 16dp above and below
                    // it, so a 72dp row gets a 40dp bar.
                    val bar = Size(3.dp.toPx(), size.height - 32.dp.toPx())
                    drawRoundRect(
                        color = accent,
                        topLeft = Offset(4.dp.toPx(), 16.dp.toPx()),
                        size = bar,
                        cornerRadius = CornerRadius(2.dp.toPx()),
                    )
                }
            }
            .touchClickable(interaction, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = if (dense) 10.dp else 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        TouchAvatar(name = model.avatarName)

        Column(modifier = Modifier.weight(1f)) {
            // Line 1: sender + count • attach • flag • account dot • time
            Row(
                modifier = Modifier.heightIn(min = 22.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 gives the sender the leftover width and lets it truncate, so the
                // indicators and the time keep their full size.
                OneBText(
                    text = model.sender,
                    modifier = Modifier.weight(1f),
                    style = if (model.unread) t.sender.copy(fontWeight = FontWeight.Bold) else t.sender,
                    color = c.text,
                    maxLines = 1,
                )
                // The count badge appears only for threads with two or more messages.
                if (model.count > 1) TouchCount(model.count)
                if (model.hasAttachment) {
                    OneBIcon(FluentIcons.attach, null, size = 16.dp, tint = c.text3)
                }
                if (model.flagged) {
                    OneBIcon(FluentIcons.flagFilled, null, size = 16.dp, tint = c.flag)
                }
                // The account dot is drawn only when the model carries an account colour.
                model.accountColor?.let { TouchDot(it, size = 7.dp) }
                OneBText(
                    text = model.time,
                    style = if (model.unread) t.time.copy(fontWeight = FontWeight.SemiBold) else t.time,
                    color = if (model.unread) c.accentText else c.text3,
                    maxLines = 1,
                )
            }
            // Line 2: subject
            OneBText(
                text = highlighted(model.subject, highlight),
                modifier = Modifier.padding(top = 1.dp),
                style = if (model.unread) t.subject.copy(fontWeight = FontWeight.SemiBold) else t.subject,
                color = if (model.unread) c.accentText else c.text,
                maxLines = 1,
            )
            // Line 3: preview (one line when dense)
            OneBText(
                text = highlighted(model.preview, highlight),
                style = t.preview,
                color = c.text3,
                maxLines = if (dense) 1 else 2,
            )
        }
    }
}

/** Matched spans on a tinted background; plain when no term. */
@Composable
fun highlighted(text: String, term: String?): AnnotatedString {
    // Null, empty and whitespace-only terms return the text unstyled. This also keeps the loop
    // below from ever searching for an empty term.
    if (term.isNullOrBlank()) return AnnotatedString(text)
    // The same amber mark uses less opacity on dark themes, 0.32 against 0.45 alpha.
    val mark = if (OneBTheme.colors.isDark) {
        Color(0xFFF2C05C).copy(alpha = .32f)
    } else {
        Color(0xFFF2C05C).copy(alpha = .45f)
    }
    return buildAnnotatedString {
        var rest = 0
        val src = text
        // Matches are found ignoring case, and the indices slice the original text, so the
        // highlighted spans keep their original casing.
        while (rest < src.length) {
            // For text "Hello hello" and term "he", hits fall at 0 and 6. The result is marked
            // "He", plain "llo ", marked "he", then plain "llo".
            val hit = src.indexOf(term, rest, ignoreCase = true)
            if (hit < 0) {
                append(src.substring(rest))
                break
            }
            append(src.substring(rest, hit))
            withStyle(SpanStyle(background = mark)) {
                append(src.substring(hit, hit + term.length))
            }
            // The search resumes after each match, so overlapping occurrences are not marked. For
            // "aaa" with term "aa", only the first two letters are marked.
            rest = hit + term.length
        }
    }
}

/**
 * Row with horizontal swipe actions. A haptic fires when the swipe arms or disarms;
 * the action icon scales from 0.7 to 1.08 when armed.
 */
@Composable
fun SwipeableConversationRow(
    model: ConversationRowModel,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    startAction: SwipeActionSpec? = null,
    endAction: SwipeActionSpec? = null,
    onSwiped: (SwipeDirection) -> Unit = {},
    selected: Boolean = false,
    dense: Boolean = false,
    onCard: Boolean = false,
    highlight: String? = null,
    /** Content description; defaults to sender, subject and time. */
    a11yDescription: String? = null,
    /** Initial offset in dp; a non-zero value shows the revealed action as armed. */
    previewOffset: Float = 0f,
    /** Extra actions exposed as accessibility custom actions. */
    moreActions: List<Pair<String, () -> Unit>> = emptyList(),
) {
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val motion = OneBTheme.motion
    val scope = rememberCoroutineScope()

    // Holds the on-screen offset in pixels. previewOffset is in dp and is multiplied by density
    // only once, when the row first composes.
    val offsetX = remember { Animatable(previewOffset * density.density) }
    // Starts at 1 px and is never set below it, so thresholds and the dismiss target see a
    // positive width before the first measurement.
    var widthPx by remember { mutableStateOf(1f) }
    // Last armed state. Each drag step compares against it, so haptics fire only when the state
    // changes.
    var armed by remember { mutableStateOf(false) }
    // Drag position kept synchronously, because offsetX is updated in launched coroutines and can
    // lag behind successive deltas.
    var dragX by remember { mutableStateOf(0f) }

    // Mirror the swipe direction in RTL layouts.
    val dir = if (rtl) -1f else 1f

    // Picks the action by the offset's sign after the layout mirror. In RTL, dir is -1, so px -40
    // becomes 40 and maps to the start action. A zero offset, or a side with no action, gives
    // null.
    fun actionFor(px: Float): Pair<SwipeDirection, SwipeActionSpec>? = when {
        px * dir > 0f -> startAction?.let { SwipeDirection.StartToEnd to it }
        px * dir < 0f -> endAction?.let { SwipeDirection.EndToStart to it }
        else -> null
    }

    // Each delta goes through SwipeMath.resist with a flag. The flag is true only when the new
    // position has an action on its side and its magnitude stays below the row width.
    val dragState = rememberDraggableState { delta ->
        val next = SwipeMath.resist(
            dragX,
            delta,
            actionFor(dragX + delta) != null && abs(dragX + delta) < widthPx,
        )
        dragX = next
        // Snapping runs in a coroutine because snapTo suspends while the drag callback does not,
        // which is why dragX carries the position forward.
        scope.launch { offsetX.snapTo(next) }
        // Armed needs an action on the current side and an offset of at least SwipeMath.threshold
        // for this width and density. With no action, the let yields null, which compares as
        // false.
        val nowArmed = actionFor(next)?.let { abs(next) >= SwipeMath.threshold(widthPx, density.density) } == true
        if (nowArmed != armed) {
            armed = nowArmed
            // Arming gives GestureThresholdActivate and disarming gives SegmentTick, so the user
            // feels both crossings of the threshold.
            haptics.performHapticFeedback(
                if (nowArmed) HapticFeedbackType.GestureThresholdActivate else HapticFeedbackType.SegmentTick,
            )
        }
    }

    // Called when the drag stops. It reads the animated offset rather than dragX and resolves the
    // whole swipe in one launched coroutine.
    fun settle(velocity: Float) {
        val px = offsetX.value
        val act = actionFor(px)
        scope.launch {
            // Non-dismissing actions commit in place: onSwiped runs first, then the row springs
            // back to rest, carrying the release velocity into the spring.
            val commits = act != null &&
                !act.second.dismisses &&
                SwipeMath.commits(px, velocity, widthPx, density.density)
            if (commits) {
                onSwiped(act!!.first)
                offsetX.animateTo(0f, motion.spring(), velocity)
                armed = false
            } else if (act != null && SwipeMath.commits(px, velocity, widthPx, density.density)) {
                // Dismissing action: animate off-screen first.
                val target = sign(px) * widthPx * 1.05f
                // Dismissing actions first slide to 1.05 widths on the swipe side in 220 ms. On a
                // 1080 px row, a positive offset ends at 1134 px, past the clipped edge.
                offsetX.animateTo(target, motion.tween(220, OneBMotion.Accelerate), velocity)
                // The callback runs only once the row is off-screen. The row then waits 700 ms
                // before springing back to zero.
                onSwiped(act.first)
                delay(700)
                armed = false
                offsetX.animateTo(0f, motion.spring())
                armed = false
            } else {
                // A release that misses the commit condition, or has no action on its side,
                // springs back with the release velocity and disarms.
                offsetX.animateTo(0f, motion.spring(), velocity)
                armed = false
            }
        }
    }

    // Reading the animated value in composition makes the revealed backing follow both drag snaps
    // and settle animations.
    val current = actionFor(offsetX.value)
    // Kotlin binds && before ||, so this means armed, or else a non-zero preview offset with an
    // action on its side. A preview therefore shows the armed icon without any drag.
    val armedVisual = armed || (previewOffset != 0f) && current != null
    // Scales from 0.7 at rest to 1.08 when armed, easing with Decelerate over 300 ms.
    val iconScale by animateFloatAsState(
        targetValue = if (armedVisual) 1.08f else 0.7f,
        animationSpec = motion.tween(300, OneBMotion.Decelerate),
        label = "swipeIcon",
    )

    // Swipe and extra actions as accessibility custom actions.
    val a11yActions = buildList {
        // These actions call onSwiped directly, with no offset animation and no dismiss delay, so
        // screen-reader users reach the same callbacks without swiping.
        startAction?.let { add(CustomAccessibilityAction(it.label) { onSwiped(SwipeDirection.StartToEnd); true }) }
        endAction?.let { add(CustomAccessibilityAction(it.label) { onSwiped(SwipeDirection.EndToStart); true }) }
        moreActions.forEach { (label, action) -> add(CustomAccessibilityAction(label) { action(); true }) }
    }

    Box(
        modifier
            .fillMaxWidth()
            .clipToBounds()
            .onSizeChanged { widthPx = it.width.toFloat().coerceAtLeast(1f) }
            .clearAndSetSemantics {
                // Clearing child semantics merges the row into one node. With no a11yDescription,
                // it reads sender, subject and time joined by commas.
                contentDescription = a11yDescription ?: listOf(model.sender, model.subject, model.time).joinToString(", ")
                this.selected = selected
                customActions = a11yActions
                // A click action is set here because the inner row's clickable semantics are
                // cleared above.
                this.onClick { onClick(); true }
            },
    ) {
        // Action backing revealed behind the row.
        current?.let { (_, spec) ->
            if (offsetX.value != 0f) {
                // A positive offset packs icon and label toward the start of the backing; a
                // negative one packs them toward the end.
                val fromStart = offsetX.value > 0f
                Row(
                    modifier = Modifier
                        .matchParentSize()
                        .background(spec.background)
                        .padding(horizontal = 26.dp),
                    horizontalArrangement = Arrangement.spacedBy(
                        10.dp,
                        if (fromStart) Alignment.Start else Alignment.End,
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val icon = @Composable {
                        OneBIcon(
                            spec.icon,
                            null,
                            modifier = Modifier.graphicsLayer {
                                scaleX = iconScale
                                scaleY = iconScale
                                // Alpha tracks the scale: 0.7 gives 0.5 and 1.08 gives 1.0, since
                                // 0.38 is the full scale range. Values outside that range are
                                // clamped.
                                alpha = .5f + .5f * ((iconScale - .7f) / .38f).coerceIn(0f, 1f)
                            },
                            size = 24.dp,
                            tint = Color.White,
                        )
                    }
                    val label = @Composable {
                        OneBText(
                            spec.label,
                            style = OneBTheme.touch.button.copy(fontSize = OneBTheme.touch.subject.fontSize),
                            color = Color.White,
                            maxLines = 1,
                        )
                    }
                    // Icon and label are composed in an order that keeps the icon on the outer
                    // side of the packed pair.
                    if (fromStart) {
                        icon(); label()
                    } else {
                        label(); icon()
                    }
                }
            }
        }

        // The row follows the drag offset; releasing the drag settles the swipe.
        ConversationRow(
            model = model,
            onClick = onClick,
            modifier = Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .draggable(
                    dragState,
                    Orientation.Horizontal,
                    enabled = startAction != null || endAction != null,
                    onDragStarted = { dragX = offsetX.value },
                    onDragStopped = { velocity -> settle(velocity) },
                ),
            selected = selected,
            dense = dense,
            onCard = onCard,
            highlight = highlight,
        )
    }
}

/** Collapsible group header on a fading background. */
@Composable
fun ListGroupHeader(
    label: String,
    modifier: Modifier = Modifier,
    expanded: Boolean = true,
    onCard: Boolean = false,
    onToggle: (() -> Unit)? = null,
) {
    val c = OneBTheme.colors
    val bg = if (onCard) c.bgCard else c.bgApp
    // The chevron points down when expanded and turns to -90 degrees when collapsed, animated with
    // the normal motion duration.
    val chevron by animateFloatAsState(
        targetValue = if (expanded) 0f else -90f,
        animationSpec = OneBTheme.motion.tween(OneBTheme.motion.normal),
        label = "chev",
    )
    val interaction = remember { MutableInteractionSource() }
    // The background stays opaque down to 70% of the height and then fades to transparent. The
    // header is clickable only when onToggle is given.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(0f to bg, 0.7f to bg.copy(alpha = 0.96f), 1f to bg.copy(alpha = 0f)))
            .let { if (onToggle != null) it.touchClickable(interaction, onClick = onToggle) else it }
            .padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBIcon(
            FluentIcons.chevronDown,
            null,
            modifier = Modifier.graphicsLayer { rotationZ = chevron },
            size = 14.dp,
            tint = c.text3,
        )
        OneBText(
            text = label,
            style = OneBTheme.touch.section,
            color = c.text3,
            maxLines = 1,
        )
    }
}

/** Hairline separator, inset 68dp from the start when [inset]. */
@Composable
fun RowDivider(modifier: Modifier = Modifier, inset: Boolean = true) {
    // Padding comes before fillMaxWidth, so an inset line starts 68dp in and fills the remaining
    // width.
    Box(
        modifier
            .padding(start = if (inset) 68.dp else 0.dp)
            .fillMaxWidth()
            .height(1.dp)
            .background(OneBTheme.colors.strokeSubtle),
    )
}
