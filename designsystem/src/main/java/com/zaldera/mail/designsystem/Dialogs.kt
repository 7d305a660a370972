package com.zaldera.mail.designsystem

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.skiaPaint
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.icons.FluentIcons
import kotlinx.coroutines.delay
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.MaskFilter

// ─── Tokens ─────────────────────────────────────────────────────────────────

val LocalOneBDialogTokens: ProvidableCompositionLocal<OneBDialogTokens> = staticCompositionLocalOf {
    // Used when no provider sits above the caller.
    OneBDialogTokens()
}

/**
 * Static local: providing a new value recomposes the whole subtree below, not just the readers,
 * which suits tokens that rarely change.
 */
val LocalOneBToastTokens: ProvidableCompositionLocal<OneBToastTokens> = staticCompositionLocalOf {
    OneBToastTokens()
}

// ─── CompositionLocal: dialog visibility ────────────────────────────────────
// Whether the enclosing dialog is currently visible; defaults to true.

val LocalOneBDialogVisible: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

// ─── Helpers (private) ──────────────────────────────────────────────────────

private fun OneBTone.icon(): ImageVector? = when (this) {
    // Neutral has no icon, so callers must handle null.
    OneBTone.Neutral -> null
    OneBTone.Info -> FluentIcons.info
    OneBTone.Success -> FluentIcons.checkmarkCircleFilled
    OneBTone.Warning -> FluentIcons.warning
    OneBTone.Error -> FluentIcons.errorCircle
}

@Composable
private fun OneBTone.tint(): Color = when (this) {
    // Neutral and Info share the accent colour, matching background().
    OneBTone.Neutral, OneBTone.Info -> OneBTheme.colors.accentText
    OneBTone.Success -> OneBTheme.colors.success
    OneBTone.Warning -> OneBTheme.colors.warning
    OneBTone.Error -> OneBTheme.colors.danger
}

/**
 * Icon tile background tint per tone, taken from [OneBColors.accentTint]
 * / `successTint` / `warningTint` / `dangerTint` of the current scheme.
 *
 * `OneBTone.Neutral` falls back to the quiet accent tint.
 */
@Composable
private fun OneBTone.background(): Color = when (this) {
    OneBTone.Neutral, OneBTone.Info -> OneBTheme.colors.accentTint
    OneBTone.Success -> OneBTheme.colors.successTint
    OneBTone.Warning -> OneBTheme.colors.warningTint
    OneBTone.Error -> OneBTheme.colors.dangerTint
}

/**
 * Draws [shadow] behind the content, using [cornerRadius] for the
 * shadow's shape.
 */
fun Modifier.dialogShadow(shadow: DialogShadow, cornerRadius: Dp): Modifier = this.drawBehind {
    // Runs in the draw phase, so the shadow is painted beneath the content.
    drawDialogShadow(cornerRadius, shadow)
}

/**
 * Read the right shadow for the current theme: the dark variant when
 * [OneBTheme.colors] is dark, otherwise the light one.
 */
@Composable
private fun currentDialogShadow(t: OneBDialogTokens): DialogShadow =
    if (OneBTheme.colors.isDark) t.shadowDark else t.shadowLight

/**
 * Centered modal: full-view scrim, enter-in (fade + scale from [OneBDialogTokens.enterScale],
 * easy-ease) and exit-out (fade + scale, 150ms, accelerate), ESC + backdrop dismiss (both via
 * [onDismiss]). [content] supplies the dialog card contents. [standalone] renders the
 * content un-elevated and full-width against a solid themed surface instead of a
 * centered card.
 *
 * @param onDismiss the only close path — ESC and backdrop both route here.
 * @param dismissOnScrimClick backdrop click routes through [onDismiss] unless false
 *   (persistent mode).
 */
@Composable
fun OneBDialog(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    dismissOnScrimClick: Boolean = true,
    standalone: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    val colors = OneBTheme.colors
    val motion = OneBTheme.motion
    val t = LocalOneBDialogTokens.current
    // As a preview handler this sees the key before any focused child, such as a text field, can
    // consume it. Only an Escape KeyDown is consumed; KeyUp and every other key pass through
    // unchanged.
    val escape = Modifier.onPreviewKeyEvent { e ->
        if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) { onDismiss(); true } else false
    }
    if (standalone) {
        // Standalone mode: un-elevate, fill the width — no scrim, no card.
        Box(Modifier.fillMaxWidth().background(colors.bgCard).then(escape)) { content() }
        return
    }
    // The card and the scrim each follow the shown flag through their own transition state,
    // starting hidden so the enter animation runs on first composition.
    val visible = LocalOneBDialogVisible.current
    val placement = remember { MutableTransitionState(false) }.apply { targetState = visible }
    val scrimState = remember { MutableTransitionState(false) }.apply { targetState = visible }
    // The scrim and card exits share this duration so they finish together.
    val exitMs = if (motion.reduced) 0 else 150
    val focus = remember { FocusRequester() }
    // On show, move focus to the dialog so its ESC handler receives key events.
    LaunchedEffect(Unit) {
        runCatching { focus.requestFocus() }
    }
    Box(
        Modifier
            .fillMaxSize()
            .then(escape)
            .focusRequester(focus)
            .focusable(),
        contentAlignment = Alignment.Center,
    ) {
        AnimatedVisibility(
            visibleState = scrimState,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(if (motion.reduced) 0 else t.scrimMillis, easing = OneBMotion.EasyEase)),
            exit = fadeOut(tween(exitMs, easing = OneBMotion.Accelerate)),
        ) {
            OneBDialogScrim(colors, t, dismissOnScrimClick, onDismiss)
        }
        AnimatedVisibility(
            visibleState = placement,
            enter = fadeIn(tween(if (motion.reduced) 0 else t.enterMillis, easing = OneBMotion.EasyEase)) +
                scaleIn(
                    initialScale = t.enterScale,
                    animationSpec = tween(if (motion.reduced) 0 else t.enterMillis, easing = OneBMotion.Decelerate),
                    transformOrigin = TransformOrigin.Center,
                ),
            exit = fadeOut(tween(exitMs, easing = OneBMotion.Accelerate)) + scaleOut(
                targetScale = t.enterScale,
                animationSpec = tween(exitMs, easing = OneBMotion.Accelerate),
                transformOrigin = TransformOrigin.Center,
            ),
        ) {
            OneBDialogCard(modifier, t, colors, content)
        }
    }
}

/**
 * Shows [content] while [value] is non-null and keeps it 170 ms after the value turns null, with
 * [LocalOneBDialogVisible] false, so the dialog can play its exit.
 */
@Composable
public fun <T : Any> OneBDialogHost(
    value: T?,
    content: @Composable (T) -> Unit,
) {
    // Holds the last non-null value until 170 ms after value becomes null.
    var held by remember { mutableStateOf<T?>(null) }
    // Assigned during composition, so the content always gets the latest non-null value, and a
    // reopen while closing replaces the held one.
    if (value != null) held = value
    // Nothing is composed when no value was ever set or after the delay has cleared it.
    val current = held ?: return

    val wasOpen = value != null
    // During those 170 ms the content gets false here, with the last value still passed in.
    CompositionLocalProvider(LocalOneBDialogVisible provides wasOpen) {
        content(current)
    }

    if (!wasOpen) {
        // Keyed on Unit and only in composition while closed: reopening within 170 ms removes this
        // effect and cancels the delay, so held is not cleared. A later close starts a fresh 170
        // ms.
        LaunchedEffect(Unit) {
            delay(170L)
            held = null
        }
    }
}

@Composable
public fun OneBAlertDialog(
    onDismiss: () -> Unit,
    title: String,
    modifier: Modifier = Modifier,
    tone: OneBTone? = OneBTone.Neutral,
    icon: ImageVector? = null,
    wide: Boolean = false,
    width: Dp = if (wide) LocalOneBDialogTokens.current.wideWidth else LocalOneBDialogTokens.current.width,
    dismissOnScrimClick: Boolean = true,
    standalone: Boolean = false,
    actions: @Composable RowScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val tokens = LocalOneBDialogTokens.current
    val colors = OneBTheme.colors
    val dialogFamily = OneBTheme.typography.title3.fontFamily
    val titleWeight = OneBTheme.typography.strong

    // Standalone uses the caller's modifier as given, without the width tokens.
    val contentModifier = if (standalone) {
        modifier
    } else {
        modifier
            .width(width)
            .widthIn(min = tokens.minWidth, max = tokens.maxWidth)
    }

    OneBDialog(
        onDismiss = onDismiss,
        modifier = contentModifier,
        dismissOnScrimClick = dismissOnScrimClick,
        standalone = standalone,
    ) {
        oneBAlertDialogBody(
            title = title,
            tone = tone ?: OneBTone.Neutral,
            icon = icon,
            actions = actions,
            content = content,
            colors = colors,
            tokens = tokens,
            strong = titleWeight,
            family = dialogFamily ?: FontFamily.Default,
        )
    }
}

/**
 * Gives buttons in the actions row the minimum width from the dialog tokens.
 */
@Composable
public fun Modifier.dialogAction(): Modifier = widthIn(min = LocalOneBDialogTokens.current.actionMinWidth)

/** Body of the alert dialog: a full-width column, indented at the start by the
 * token's body indent when [ic] != null. */
@Composable
private fun OneBAlertDialogBody(
    ic: ImageVector?,
    t: OneBDialogTokens,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = if (ic != null) t.bodyIndent else 0.dp),
    ) {
        content()
    }
}

/**
 * `<OneBDetails>` -- collapsible section with a chevron toggle row.
 *
 * Manages its own open state, starting from `initiallyOpen`. Toggling rotates the chevron
 * 0deg->90deg over `OneBMotion.gentle`; the body animates vertically with a height + fade reveal.
 *
 * The header row is a pressable area that paints the hover and pressed backgrounds.
 *
 * @param label the section label.
 * @param text the body text shown when the section is open.
 * @param initiallyOpen whether the section starts expanded (collapsed by default).
 * @param footer optional content shown below the body text.
 */
@Composable
fun OneBDetails(
    label: String,
    text: String,
    modifier: Modifier = Modifier,
    initiallyOpen: Boolean = false,
    footer: (@Composable () -> Unit)? = null,
) {
    val t = LocalOneBDialogTokens.current
    val colors = OneBTheme.colors
    // The initial value is read only on first composition, so a later change to initiallyOpen does
    // not reopen or close a section that is already shown; only header taps flip it.
    val openState = remember { mutableStateOf(initiallyOpen) }
    // Chevron rotation fraction: 0 -> closed (pointing right), 1 -> open (rotated 90deg down).
    val rot = animateFraction(
        openState.value,
        OneBTheme.motion.gentle,
        "details",
    )
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row -- the pressable toggle.
        val headerSource = rememberSource()
        // Built from the same source that fluentClickable receives below, so the blended
        // background follows that row's own hover and press.
        val headerState = rememberInteraction(headerSource)
        // Order matters: background and the click target come before the padding, so the hover or
        // pressed fill and the tappable area span the whole 30dp row, while the padding only
        // insets the chevron and label.
        val headerMod = Modifier
            .height(
                30.dp,
            )
            .background(
                color = headerState.blend(
                    rest = Color.Transparent,
                    hover = colors.bgHover,
                    pressed = colors.bgPressed,
                ),
                shape = OneBShapes.m,
            )
            .fluentClickable(source = headerSource) { openState.value = !openState.value }
            .padding(start = 4.dp, end = 8.dp)
        Row(
            modifier = headerMod,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The angle tracks the animated fraction, so halfway through a toggle (rot = 0.5) the
            // chevron sits at 45deg.
            OneBIcon(
                icon = FluentIcons.chevronRight,
                modifier = Modifier
                    .rotate(
                        90f * rot,
                    ),
                size = 14.dp,
                tint = colors.text2,
                contentDescription = null,
            )
            Spacer(modifier = Modifier.width(6.dp))
            // Shares the body's size and line height, so label and body text differ only in
            // weight.
            OneBText(
                text = label,
                style = OneBTheme.typography.body.copy(
                    fontSize = t.bodySize,
                    fontWeight = OneBTheme.typography.strong,
                    lineHeight = t.bodyLine,
                ),
                color = colors.text2,
            )
        }
        // Body -- animates in below the header.
        AnimatedVisibility(
            visible = openState.value,
            enter = expandVertically(
                animationSpec = tween(
                    durationMillis = OneBTheme.motion.gentle,
                    easing = OneBMotion.Decelerate,
                ),
            ) + fadeIn(animationSpec = tween(durationMillis = OneBTheme.motion.gentle)),
            exit = shrinkVertically(
                animationSpec = tween(
                    durationMillis = OneBTheme.motion.normal,
                    easing = OneBMotion.Accelerate,
                ),
            ) + fadeOut(animationSpec = tween(durationMillis = OneBTheme.motion.normal)),
        ) {
            // Text and footer share one Column so they expand, shrink and fade as a single block;
            // with a null footer only the text is revealed.
            Column {
                // Body text -- Body, text2.
                OneBText(
                    text = text,
                    style = OneBTheme.typography.body.copy(
                        fontSize = t.bodySize,
                        lineHeight = t.bodyLine,
                    ),
                    color = colors.text2,
                )
                // Optional footer goes below the text.
                footer?.invoke()
            }
        }
    }
}

// State accessors for the dialog host's last shown value and the details' open flag.
private fun <T> oneBDialogHostLast(last: androidx.compose.runtime.MutableState<T>): T = last.value
private fun <T> setOneBDialogHostLast(last: androidx.compose.runtime.MutableState<T>, value: T) {
    last.value = value
}
private fun oneBDetailsOpen(open: androidx.compose.runtime.MutableState<Boolean>): Boolean = open.value
private fun setOneBDetailsOpen(open: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    open.value = value
}

// Whether the pointer is over the toast.
private fun oneBToastHovered(hovered: androidx.compose.runtime.State<Boolean>): Boolean = hovered.value

/**
 * A transient notification that fades and slides in vertically when [visible] and out again when hidden. It supports
 * an optional affirmative [actionLabel], a neutral [dismissLabel], further [actions], a [tone] and an optional
 * [detail] line, and can hide itself when [autoHide] is set.
 */
@Composable
fun OneBToast(
    visible: Boolean,
    text: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: () -> Unit = {},
    onDismiss: () -> Unit = {},
    dismissLabel: String? = null,
    tone: OneBTone? = OneBTone.Success,
    detail: String? = null,
    actions: List<ToastAction> = emptyList(),
    autoHide: Boolean = false,
    /** Replaces the tone's icon. */
    icon: ImageVector? = null,
    /** Start and end (epoch ms) of a fixed countdown: the bar drains over it and the toast is dismissed at its end. */
    durationWindow: Pair<Long, Long>? = null,
) {
    // With no provider above, this falls back to default OneBToastTokens.
    val t = LocalOneBToastTokens.current
    val dt = LocalOneBDialogTokens.current
    val c = OneBTheme.colors
    val m = OneBTheme.motion
    val shape = RoundedCornerShape(t.cornerRadius)

    val family = OneBTheme.typography.body.fontFamily

    val strong = OneBTheme.typography.strong

    // Every action the toast offers, affirmative first: the named affirmative, then each extra action.
    val allActions = (if (actionLabel != null) listOf(ToastAction(actionLabel, onAction)) else emptyList()) + actions

    // Both slides use the same offset, so the toast enters from and leaves toward a point 12dp
    // below its resting place. At density 2.0 that is 24 pixels, rounded because the offsets are
    // whole pixels.
    val slidePx = with(androidx.compose.ui.platform.LocalDensity.current) { (12.dp).roundToPx() }
    // With reduced motion every duration becomes 0, so the toast appears and disappears at once
    // but still goes through the same visibility states.
    androidx.compose.animation.AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = androidx.compose.animation.fadeIn(
            animationSpec = tween(if (m.reduced) 0 else t.enterMillis, easing = OneBMotion.EasyEase),
        ) + androidx.compose.animation.slideInVertically(
            animationSpec = tween(if (m.reduced) 0 else t.enterMillis, easing = OneBMotion.Decelerate),
            initialOffsetY = { slidePx },
        ),
        exit = androidx.compose.animation.fadeOut(
            animationSpec = tween(if (m.reduced) 0 else t.exitMillis, easing = OneBMotion.Accelerate),
        ) + androidx.compose.animation.slideOutVertically(
            animationSpec = tween(if (m.reduced) 0 else t.exitMillis, easing = OneBMotion.Accelerate),
            targetOffsetY = { slidePx },
        ),
    ) {
        // Passing this hands the content the AnimatedVisibilityScope, so it can attach its own
        // enter and exit animations.
        oneBToastContent(
            text, autoHide, onDismiss, t, c, dt, shape, tone,
            dismissLabel, strong, family, detail, allActions, this, icon, durationWindow,
        )
    }
}

/**
 * Draws the shadow layers and a 1dp ring border around the rounded rect,
 * directly on the draw scope's canvas.
 */
private fun DrawScope.drawDialogShadow(corner: Dp, shadow: DialogShadow) {
    val radius = corner.toPx()
    drawIntoCanvas { canvas ->
        // Layers, each offset and spread outward from the card.
        shadow.layers.forEach { layer ->
            val paint = Paint()
            paint.skiaPaint.apply {
                isAntiAlias = true
                color = layer.color.toArgb()
                // With zero or negative blur the mask filter stays unset, so the layer draws with
                // hard edges.
                if (layer.blur > 0.dp) {
                    // The blur sigma is half of the layer's blur.
                    maskFilter = MaskFilter.makeBlur(FilterBlurMode.NORMAL, layer.blur.toPx() / 2f)
                }
            }
            // Negative coordinates place the layer outside the draw scope's own bounds.
            val sx = layer.spread.toPx()
            val dy = layer.offsetY.toPx()
            // Grown by spread on every side and shifted down by offsetY. With a 12px corner,
            // spread 4px and offsetY 2px: left -4, top -2, right width+4, bottom height+6, radius
            // 16.
            canvas.drawRoundRect(
                left = -sx,
                top = -sx + dy,
                right = size.width + sx,
                bottom = size.height + dy + sx,
                radiusX = radius + sx,
                radiusY = radius + sx,
                paint = paint,
            )
        }
        // Ring border: 1dp outline outside the card.
        val ringPaint = Paint()
        ringPaint.skiaPaint.apply {
            isAntiAlias = true
            color = shadow.ring.toArgb()
        }
        val ringOutset = 1.dp.toPx()
        // Drawn after the layers, so it paints over them. It is a filled rect, so it reads as a
        // 1dp outline only where the card's own area is painted over it.
        canvas.drawRoundRect(
            left = -ringOutset,
            top = -ringOutset,
            right = size.width + ringOutset,
            bottom = size.height + ringOutset,
            radiusX = radius + ringOutset,
            radiusY = radius + ringOutset,
            paint = ringPaint,
        )
    }
}

@Composable
private fun AnimatedVisibilityScope.OneBDialogScrim(
    colors: OneBColors,
    t: OneBDialogTokens,
    dismissOnScrimClick: Boolean,
    onDismissRequest: () -> Unit,
) {
    // Remembered so taps keep one source across recompositions. With a null indication the scrim
    // shows no press feedback.
    val scrimSources = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (colors.isDark) t.scrimDark else t.scrimLight)
            .clickable(
                interactionSource = scrimSources,
                indication = null,
                onClick = {
                    // Taps on the scrim dismiss only when allowed.
                    if (dismissOnScrimClick) onDismissRequest()
                },
            ),
    )
}

@Composable
private fun AnimatedVisibilityScope.OneBDialogCard(
    modifier: Modifier,
    t: OneBDialogTokens,
    colors: OneBColors,
    content: @Composable BoxScope.() -> Unit,
) {
    val shape = t.shape
    val shadow = currentDialogShadow(t)
    val cornerRadius = t.cornerRadius
    val cardSources = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .dialogShadow(shadow, cornerRadius)
            .background(colors.bgCard, shape)
            // Swallows taps so they don't reach the scrim behind the card.
            .clickable(
                interactionSource = cardSources,
                indication = null,
                onClick = {},
            ),
        content = content,
    )
}

// Lays out the body of an alert dialog: an optional icon, the title,
// the message content and the action row.
@Composable
private fun BoxScope.oneBAlertDialogBody(
    title: String,
    tone: OneBTone,
    icon: ImageVector?,
    actions: @Composable RowScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
    colors: OneBColors,
    tokens: OneBDialogTokens,
    strong: FontWeight,
    family: FontFamily,
) {
    Column(
        Modifier.padding(tokens.padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // An explicit icon wins over the tone's default; when both are null the header shows only
        // the title, with no circle, gap or top offset.
        val resolvedIcon = icon ?: tone.icon()
        Row(
            Modifier.padding(bottom = tokens.headerGap),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            if (resolvedIcon != null) {
                Box(
                    Modifier.size(tokens.iconCircle)
                        .background(
                            color = tone.background(),
                            shape = CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    OneBIcon(
                        resolvedIcon,
                        null,
                        size = tokens.iconSize,
                        tint = tone.tint(),
                    )
                }
                Spacer(Modifier.width(tokens.iconGap))
            }
            // The weight gives the title the width left after the icon, so long titles wrap
            // instead of pushing the row wider.
            OneBText(
                text = title,
                style = TextStyle(
                    fontSize = tokens.titleSize,
                    fontFamily = family,
                    fontWeight = strong,
                    lineHeight = tokens.titleLine,
                ),
                modifier = Modifier
                    .weight(1f)
                    .padding(top = if (resolvedIcon != null) tokens.titleTopPadding else 0.dp),
                color = colors.text,
            )
        }

        // Content that sets no color or style of its own inherits the secondary text color and the
        // body size and line height from these locals.
        CompositionLocalProvider(
            LocalContentColor provides colors.text2,
            LocalTextStyle provides OneBTheme.typography.body.copy(
                fontSize = tokens.bodySize,
                lineHeight = tokens.bodyLine,
                color = colors.text2,
            ),
        ) {
            // The resolved icon is passed on, so the content knows whether the header has an icon.
            OneBAlertDialogBody(resolvedIcon, tokens, content)
        }
        Spacer(Modifier.height(tokens.actionsGap))
        // Actions sit at the trailing edge, with actionSpacing only between buttons.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(
                space = tokens.actionSpacing,
                alignment = Alignment.End,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            actions()
        }
    }
}

/**
 * The toast card: the tone icon, the text with its optional detail and actions, a dismiss button
 * and, with [autoHide], a progress bar along the bottom edge that pauses while hovered.
 */
@Composable
private fun oneBToastContent(
    text: String,
    autoHide: Boolean,
    onDismiss: () -> Unit,
    t: OneBToastTokens,
    c: OneBColors,
    dt: OneBDialogTokens,
    shape: Shape,
    tone: OneBTone?,
    dismissLabel: String?,
    strong: FontWeight,
    family: FontFamily?,
    detail: String?,
    allActions: List<ToastAction>,
    scope: AnimatedVisibilityScope,
    icon: ImageVector?,
    durationWindow: Pair<Long, Long>?,
) {
    val hover = rememberSource()
    val hovered = hover.collectIsHoveredAsState()
    // Progress of the auto-hide clock, restarted for every new text.
    val progress = remember(text) { Animatable(0f) }
    if (autoHide) {
        // Re-keyed on hover, so hovering cancels the running clock and leaving resumes it.
        LaunchedEffect(text, hovered.value) { oneBToastAutoHide(progress, t, onDismiss, hovered) }
    }
    if (durationWindow != null) {
        // A fixed window does not pause on hover: the bar starts at the share already elapsed.
        LaunchedEffect(durationWindow) {
            val (start, end) = durationWindow
            val now = System.currentTimeMillis()
            progress.snapTo(((now - start).toFloat() / (end - start).coerceAtLeast(1)).coerceIn(0f, 1f))
            progress.animateTo(1f, tween((end - now).coerceAtLeast(0).toInt(), easing = LinearEasing))
            onDismiss()
        }
    }
    Box(
        Modifier
            .padding(t.margin)
            .width(t.width)
            .hoverable(hover)
            .dialogShadow(if (c.isDark) dt.shadowDark else dt.shadowLight, t.cornerRadius)
            .background(c.bgCard, shape),
    ) {
        Row(Modifier.padding(start = 16.dp, end = 10.dp, top = 14.dp, bottom = 14.dp)) {
            if (tone != null) {
                // Tones without their own icon fall back to the checkmark.
                OneBIcon(icon ?: tone.icon() ?: FluentIcons.checkmarkCircleFilled, null, Modifier.padding(top = 1.dp), t.iconSize, tone.tint())
                Spacer(Modifier.width(12.dp))
            }
            Column(Modifier.weight(1f)) {
                OneBText(
                    text,
                    style = TextStyle(fontSize = t.titleSize, fontWeight = strong, fontFamily = family, lineHeight = t.titleLine),
                    color = c.text,
                    maxLines = 3,
                )
                if (detail != null) {
                    OneBText(
                        detail,
                        Modifier.padding(top = 2.dp),
                        style = TextStyle(fontSize = t.detailSize, fontFamily = family, lineHeight = t.detailLine),
                        color = c.text3,
                        maxLines = 3,
                    )
                }
                if (allActions.isNotEmpty()) {
                    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        for (a in allActions) {
                            // Each button keeps its own interaction source, so hover and press
                            // shading belong to one action only.
                            val source = rememberSource()
                            val state = rememberInteraction(source)
                            OneBText(
                                a.label,
                                Modifier
                                    .background(state.blend(Color.Transparent, c.bgHover, c.bgPressed), OneBShapes.m)
                                    .fluentClickable(source = source, onClick = a.onClick)
                                    .padding(horizontal = 4.dp, vertical = 2.dp),
                                style = TextStyle(fontSize = t.titleSize, fontWeight = strong, fontFamily = family, lineHeight = t.titleLine),
                                color = c.accentText,
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
            OneBIconButton(
                icon = FluentIcons.dismiss,
                contentDescription = dismissLabel,
                onClick = onDismiss,
                size = 28.dp,
                iconSize = 16.dp,
                tint = c.text3,
                hoverTint = c.text,
            )
        }
        if (autoHide || durationWindow != null) {
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth()
                    .height(2.dp)
                    .drawBehind { oneBToastDrawProgress(c, progress) },
            )
        }
    }
}

/** Draws the toast's progress bar: an accent-tinted rounded rect whose width
 * shrinks as [progress] goes from 0 to 1. */
private fun DrawScope.oneBToastDrawProgress(
    colors: OneBColors,
    progress: Animatable<Float, AnimationVector1D>,
) {
    // Only the width shrinks; the height stays full. For example, on a 200px bar at progress 0.25
    // the rect is 150px wide, and at progress 1 it is 0.
    drawRoundRect(
        color = colors.accent.copy(alpha = 0.35f),
        size = size.copy(width = size.width * (1f - progress.value)),
        cornerRadius = CornerRadius(1.dp.toPx(), 1.dp.toPx()),
    )
}
