package com.zaldera.mail.designsystem

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.zaldera.mail.designsystem.icons.FluentIcons

import kotlinx.coroutines.delay

// ── The popup surface ─────────────────────────────────────────────────────────

private val MenuShadowMargin = 16.dp

/**
 * A Fluent menu popup — the popped-out panel behind a context menu, an overflow
 * menu, or the menu one of this menu's items opens.
 *
 * It is a [Popup], so it draws above everything and is **not** clipped by
 * ancestors. It dismisses when the popup requests it, on Escape, or when you run
 * [OneBMenuScope.dismiss]. Passing `focusable = false` lets a cascading submenu
 * open next to a parent that is still showing — [OneBSubMenu] does this.
 *
 * The motion is a decelerating open and an accelerating close. Entrance/exit is
 * *gated* on [expanded] so a popup disposes only once its exit animation completes.
 *
 * Lay it out with [OneBMenuScope]:
 *
 * ```
 * OneBMenu(expanded = open, onDismiss = { open = false }) {
 *     OneBMenuLabel("View")
 *     OneBSubMenu("Group by") { … }   // chevron + open on hover
 *     OneBMenuSeparator()
 *     OneBMenuItem("Delete", onDelete, danger = true)
 * }
 * ```
 *
 * @param anchor where to drop the popup — see [MenuAnchor]. Default: below the trigger.
 * @param minWidth a floor on the popup width (it still grows to fit its rows).
 * @param focusable see above — `false` for cascading submenus.
 */
@Composable
fun OneBMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    anchor: MenuAnchor = MenuAnchor.Below(),
    minWidth: Dp = 240.dp,
    focusable: Boolean = true,
    content: @Composable OneBMenuScope.() -> Unit,
) {
    // The popup must be allowed to *exit* after `expanded` goes false, so the
    // content re-renders with the target state instead of unmounting straight off.
    val visibleState = remember { MutableTransitionState(false) }.apply { targetState = expanded }
    // Stay composed while either state is true, so the popup remains mounted through its exit fade
    // and is dropped only once currentState settles back to false. The first pass with expanded
    // true also gets past this, because targetState is already true.
    if (!visibleState.currentState && !visibleState.targetState) return

    val density = LocalDensity.current
    val marginPx = with(density) { MenuShadowMargin.roundToPx() }
    // Only MenuAnchor.Below carries its own gap. Every other anchor uses a fixed 4.dp.
    val gapPx = with(density) { (if (anchor is MenuAnchor.Below) anchor.gap else 4.dp).roundToPx() }
    // The provider is rebuilt only when the anchor or a rounded pixel value changes, for example
    // on a density change.
    val positionProvider = remember(anchor, marginPx, gapPx) {
        MenuPositionProvider(anchor, marginPx, gapPx)
    }
    val motion = OneBTheme.motion
    val colors = OneBTheme.colors
    // Keyed on onDismiss so rows always dismiss through the current callback.
    val scope = remember(onDismiss) { OneBMenuScope(onDismiss) }

    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = focusable),
        onKeyEvent = {
            if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) {
                // Only an Escape key-down is consumed. Key-up and all other keys return false so
                // they keep propagating.
                onDismiss(); true
            } else {
                false
            }
        },
    ) {
        AnimatedVisibility(
            visibleState = visibleState,
            enter = fadeIn(tween(motion.gentle, easing = OneBMotion.EasyEase))
                .plus(
                    scaleIn(
                        tween(motion.gentle, easing = OneBMotion.Decelerate),
                        initialScale = 0.97f,
                        transformOrigin = TransformOrigin(0f, 0f),
                    )
                )
                .plus(
                    // Rise up out of the anchor into place.
                    slideInVertically(tween(motion.gentle, easing = OneBMotion.Decelerate)) {
                        -with(density) { 4.dp.roundToPx() }
                    }
                ),
            exit = fadeOut(tween(motion.fast, easing = OneBMotion.Accelerate)),
        ) {
            // This outer padding leaves room inside the popup bounds for the 8.dp shadow drawn
            // below. marginPx is the same margin in pixels, handed to the position provider.
            Box(modifier = Modifier.padding(MenuShadowMargin)) {
                // IntrinsicSize.Max sizes the column to its widest row so fillMaxWidth rows all
                // share that width. minWidth is only a floor.
                Column(
                    modifier = Modifier
                        .width(IntrinsicSize.Max)
                        .widthIn(min = minWidth)
                        .dialogShadow(if (colors.isDark) DialogShadow.Dark else DialogShadow.Light, 8.dp)
                        .background(colors.bgCard, OneBShapes.xl)
                        .padding(6.dp),
                ) {
                    scope.content()
                }
            }
        }
    }
}

/**
 * A clickable menu row that runs [onClick] **and** closes the menu. Its label
 * takes the weight (so the [shortcut] hint right-aligns); danger paints the label
 * and icon in the danger color (a destructive action — Delete, Unsubscribe);
 * [checked] draws a leading check — or pass an explicit [leading] slot to
 * override that check.
 *
 * @param trailingText a right-aligned hint text, shown when there is no [shortcut].
 */
@Composable
fun OneBMenuScope.OneBMenuItem(
    text: String,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    shortcut: String? = null,
    danger: Boolean = false,
    enabled: Boolean = true,
    checked: Boolean = false,
    leading: @Composable (() -> Unit)? = null,
    trailingText: String? = null,
) {
    // A shortcut wins over trailingText when both are given. The caller's onClick runs before the
    // menu dismisses.
    MenuRow(
        text = text,
        icon = icon,
        trailing = shortcut ?: trailingText,
        danger = danger,
        enabled = enabled,
        checked = checked,
        leading = leading,
        chevron = false,
        forceHover = false,
        onClick = {
            onClick()
            dismiss()
        },
    )
}

/**
 * A row that opens a **cascading** submenu — Fluent-2 `MenuItemSubmenu`. It shows a
 * trailing chevron; hovering it (or clicking it) opens a second [OneBMenu] beside this
 * one (focusability off so the parent stays up). Running an item in the submenu
 * collapses it and closes the parent too. Compose under a parent [OneBMenu]'s scope:
 *
 * ```
 * OneBSubMenu("Density") {
 *     OneBMenuItem("Compact", { density = Compact })
 * }
 * ```
 */
@Composable
fun OneBMenuScope.OneBSubMenu(
    text: String,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    content: @Composable OneBMenuScope.() -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    var hovered by remember { mutableStateOf(false) }
    // Open after a short dwell so brushing past doesn't flash the submenu.
    LaunchedEffect(hovered) {
        // Changing hovered cancels the pending effect, so leaving within 250 ms never opens the
        // submenu. Losing hover does not close it; open is cleared only by a click, the submenu's
        // dismiss or running an item.
        if (hovered) { delay(250); open = true }
    }
    Box {
        MenuRow(
            text = text,
            icon = icon,
            trailing = null,
            danger = false,
            enabled = enabled,
            checked = false,
            leading = null,
            chevron = true,
            forceHover = open,
            onHover = { hovered = it },
            onClick = { open = !open },
        )
        // Captured here because inside the OneBMenu content lambda `this` becomes the submenu's
        // own scope.
        val parent = this@OneBSubMenu
        OneBMenu(
            expanded = open,
            onDismiss = { open = false },
            anchor = MenuAnchor.Beside,
            minWidth = 200.dp,
            focusable = false,
        ) {
            // Running anything in the submenu collapses it and closes the whole
            // tree (this lambda + the parent's own dismiss()).
            val close = {
                open = false
                parent.dismiss()
            }
            // The submenu's items get a fresh scope built on close rather than the receiver
            // OneBMenu supplies, so dismiss() from an item closes both levels.
            OneBMenuScope(close).content()
        }
    }
}

/**
 * The shared row of [OneBMenuItem] and [OneBSubMenu]: a leading slot, check or icon,
 * the label, an optional trailing hint and an optional submenu chevron.
 * [forceHover] keeps the hover fill on (e.g. while a submenu is open); [onHover]
 * reports hover changes.
 */
@Composable
private fun MenuRow(
    text: String,
    icon: ImageVector?,
    trailing: String?,
    danger: Boolean,
    enabled: Boolean,
    checked: Boolean,
    leading: @Composable (() -> Unit)?,
    chevron: Boolean,
    forceHover: Boolean,
    onHover: ((Boolean) -> Unit)? = null,
    onClick: () -> Unit,
) {
    val colors = OneBTheme.colors
    val source = rememberSource()
    val st = rememberInteraction(source, forceHover)
    if (onHover != null) {
        // Also fires once with the initial value when the row first composes.
        LaunchedEffect(st.hovered) { onHover(st.hovered) }
    }
    val fg = if (danger) colors.danger else colors.text
    // Fades from text2 toward accentText by the hover fraction st.hover. Danger rows ignore hover.
    val iconTint = if (danger) colors.danger else lerp(colors.text2, colors.accentText, st.hover)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .background(st.blend(Color.Transparent, colors.bgHover, colors.bgPressed), OneBShapes.control)
            .focusRing(st, OneBShapes.control)
            .fluentClickable(source, enabled, onClick)
            .padding(horizontal = 10.dp)
            .let { if (enabled) it else it.then(Modifier.background(Color.Transparent)) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Precedence is an explicit leading slot, then the check, then the icon. At most one is
        // drawn.
        if (leading != null) {
            leading()
        } else if (checked) {
            OneBIcon(FluentIcons.checkmark, null, size = 20.dp, tint = colors.accentText)
        } else if (icon != null) {
            OneBIcon(icon, null, size = 20.dp, tint = if (enabled) iconTint else colors.textDisabled)
        }
        // The gap appears only when one of the three leading branches above drew something.
        if (leading != null || icon != null || checked) {
            Spacer(Modifier.width(10.dp))
        }
        OneBText(
            text = text,
            style = OneBTheme.typography.body,
            color = if (enabled) fg else colors.textDisabled,
            maxLines = 1,
        )
        // Takes all free width, pushing the trailing hint and chevron to the row's end.
        Spacer(Modifier.weight(1f))
        if (trailing != null) {
            // Keeps at least 24.dp between the label and the hint.
            Spacer(Modifier.width(24.dp))
            OneBText(
                text = trailing,
                style = OneBTheme.typography.caption,
                color = colors.text3,
                maxLines = 1,
            )
        }
        if (chevron) {
            Spacer(Modifier.width(12.dp))
            OneBIcon(FluentIcons.chevronRight, null, size = 12.dp, tint = colors.text3)
        }
    }
}

/** A hairline between groups of related items. */
@Composable
fun OneBMenuScope.OneBMenuSeparator() {
    Box(
        modifier = Modifier
            .padding(vertical = 4.dp)
            .fillMaxWidth()
            // Widen the line by 12dp and center it, so it runs past the menu's
            // content padding to the popup edges.
            .layout { measurable, constraints ->
                if (!constraints.hasBoundedWidth) {
                    val placeable = measurable.measure(constraints)
                    return@layout layout(placeable.width, placeable.height) { placeable.place(0, 0) }
                }
                val extra = 12.dp.roundToPx()
                val placeable = measurable.measure(
                    constraints.copy(
                        minWidth = constraints.maxWidth + extra,
                        maxWidth = constraints.maxWidth + extra,
                    )
                )
                // Report the original width to the parent, but shift the wider line left by half
                // the extra. At density 1 with maxWidth 228 px, the line is measured at 240 px and
                // placed at -6, overhanging 6 px on each side. That matches the menu Column's 6.dp
                // padding. When the rounded extra is odd, the right side gets the spare pixel.
                layout(constraints.maxWidth, placeable.height) { placeable.place(-extra / 2, 0) }
            }
            .height(1.dp)
            .background(OneBTheme.colors.strokeSubtle),
    )
}

/**
 * A small section label above a group (e.g. "View", "Sort").
 * Indented like a row's label, not the canvas edge.
 */
@Composable
fun OneBMenuScope.OneBMenuLabel(text: String) {
    // The 10.dp start padding matches MenuRow's horizontal padding, so the label lines up with row
    // text.
    OneBText(
        text = text,
        modifier = Modifier.padding(start = 10.dp, top = 6.dp, end = 10.dp, bottom = 2.dp),
        style = OneBTheme.typography.captionSmall.copy(fontWeight = OneBTheme.typography.strong),
        color = OneBTheme.colors.text3,
    )
}

/**
 * A small round color dot (e.g. a mail color label), so a caller doesn't
 * hand-build yet another dot.
 */
@Composable
fun OneBColorDot(color: Color, size: Dp = 10.dp, modifier: Modifier = Modifier) {
    // The padding sits outside size, so the dot occupies size plus 8.dp horizontally.
    Box(
        modifier = modifier
            .padding(horizontal = 4.dp)
            .size(size)
            .background(color, OneBShapes.pill),
    )
}
