package com.zaldera.mail.designsystem

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.window.Popup
import com.zaldera.mail.designsystem.icons.FluentIcons

/** Search field that gains a shadow and an accent underline while focused. */
@Composable
fun OneBSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    shortcut: String? = null,
    focusRequester: FocusRequester = remember { FocusRequester() },
    /** Treat the field as focused (e.g. while its suggestion list is open) so
     *  the focus highlight stays on. */
    forceFocused: Boolean = false,
    /** Optional suggestion list opened as a popup just below this field while it
     *  is focused. When null, no popup is shown and none occupies the layout. */
    suggestions: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val c = OneBTheme.colors
    val source = rememberSource()
    val st = rememberInteraction(source)
    val focusedNow by source.collectIsFocusedAsState()
    // Both the highlight and the suggestion popup follow this combined flag, so forceFocused keeps
    // both on.
    val focused = focusedNow || forceFocused
    val f = animateFraction(focused, OneBTheme.motion.normal, "searchFocus")

    // Width feeds the popup so it matches the field.
    var widthPx by remember { mutableIntStateOf(0) }

    // The anchor is just the field; the suggestion popup is an overlay so it
    // never takes layout space or reflows the list underneath.
    Box(modifier.onSizeChanged { widthPx = it.width }) {

        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = OneBTheme.typography.body.copy(color = c.text),
            interactionSource = source,
            cursorBrush = SolidColor(c.text),
            modifier = Modifier.height(36.dp).focusRequester(focusRequester),
            decorationBox = { inner ->
                Row(
                    Modifier
                        .fillMaxHeight()
                        // The field at rest has no shadow; it only gains the
                        // 6dp elevation shadow while focusing. The shadow sits
                        // below the filled background, so it is applied before
                        // background().
                        .let {
                            // The 0.01 threshold drops the shadow modifier entirely once the focus
                            // fraction has nearly settled at rest.
                            if (f > 0.01f) it.fluentShadow(
                                OneBElevation.Sh8,
                                c.isDark,
                                6.dp,
                                f,
                            ) else it
                        }
                        .background(c.bgCard, OneBShapes.control)
                        .border(1.dp, lerp(c.stroke, c.strokeStrong, st.hover * (1f - f)), OneBShapes.control)
                        // A bottom underline that thickens from 1dp to 2dp and
                        // goes accent on focus.
                        .drawBehind {
                            // When f is 0 the stroke is 1dp, and when f is 1 it is 2dp. At density
                            // 2 and f of 0.5, h is 3px.
                            val h = (1f + f) * density // stroke 1 → 2
                            val col = lerp(c.strokeStrong, c.accent, f)
                            // The line's centre sits h/2 above the bottom, so the full stroke
                            // width stays inside the row. It is inset 3dp from each side.
                            drawLine(
                                color = col,
                                start = androidx.compose.ui.geometry.Offset(3f * density, size.height - h / 2f),
                                end = androidx.compose.ui.geometry.Offset(size.width - 3f * density, size.height - h / 2f),
                                strokeWidth = h,
                            )
                        }
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OneBIcon(
                        FluentIcons.search,
                        null,
                        tint = c.text3,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The placeholder sits under the text and disappears once
                    // anything is typed.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        if (value.isEmpty()) {
                            OneBText(placeholder, style = OneBTheme.typography.body, color = c.text3, maxLines = 1)
                        }
                        // inner() is drawn after the placeholder, so typed text lies on top of it.
                        inner()
                    }
                    if (shortcut != null) {
                        Spacer(Modifier.width(8.dp))
                        OneBKbd(shortcut, Modifier, true)
                    }
                }
            },
        )

        if (suggestions != null) {
            // widthPx is 0 until the first size change, so the card has zero width before the
            // field is measured.
            SearchSuggestions(visible = focused, widthPx = widthPx, content = suggestions)
        }
    }
}

/**
 * Suggestion list that drops down from the search field on its own Popup
 * window, so it floats over the content and doesn't affect layout.
 */
@Composable
private fun SearchSuggestions(
    visible: Boolean,
    widthPx: Int,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Keep the popup composed long enough to play its exit before disposing.
    val state = remember { MutableTransitionState(false) }
    // This is set on every recomposition so that flipping visible starts the enter or exit
    // transition from wherever the previous one left off.
    state.targetState = visible
    // While the exit fade runs, currentState is still true, so the popup stays composed. It is
    // disposed only once both states are false, and then no popup window exists at all.
    if (!state.currentState && !state.targetState) return

    val c = OneBTheme.colors
    val motion = OneBTheme.motion
    val density = LocalDensity.current
    // The popup content is inset by a 16dp gutter; shift the popup back by it.
    val gapPx = with(density) { 16.dp.roundToPx() }
    val provider = remember(gapPx) {
        object : PopupPositionProvider {
            /**
             * Worked example at density 2: gapPx is 32, and 40dp is 80px, so y = top + 48 and x =
             * left - 32. The 16dp padding then puts the card at top + 40dp, which is 4dp below the
             * 36dp field, with its left edge on the field's left edge.
             */
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                // The card starts at the field's left edge, 40dp below its top.
                // Width is pinned to the field by the content.
                return IntOffset(
                    x = anchorBounds.left - gapPx,
                    y = anchorBounds.top + with(density) { 40.dp.roundToPx() } - gapPx,
                )
            }
        }
    }
    // The popup is not focusable so the text field keeps focus while the list is open. If it took
    // focus, focusedNow would drop and the list would close itself.
    Popup(
        popupPositionProvider = provider,
        properties = PopupProperties(focusable = false),
    ) {
        // The enter fades in with a small 4dp vertical rise; the exit is a pure fade.
        val slideOffset = remember(density) { { _: Int -> -with(density) { 4.dp.roundToPx() } } }
        AnimatedVisibility(
            visibleState = state,
            enter = fadeIn(
                animationSpec = tween(motion.normal, easing = OneBMotion.EasyEase),
            ) + slideInVertically(
                animationSpec = tween(motion.gentle, easing = OneBMotion.Decelerate),
                initialOffsetY = slideOffset,
            ),
            exit = fadeOut(animationSpec = tween(motion.fast)),
        ) {
            // Inset the card from the popup window's edges so the blurred
            // shadow isn't clipped at the window bounds.
            val gutter = 16.dp
            Box(modifier = Modifier.padding(gutter)) {
                // The gutter is applied outside this width, so the popup window is 32dp wider than
                // the field.
                Column(
                    modifier = Modifier
                        // Match the card to the field width.
                        .width(with(density) { widthPx.toDp() })
                        .dialogShadow(
                            if (c.isDark) DialogShadow.Dark else DialogShadow.Light,
                            8.dp,
                        )
                        .background(c.bgCard, OneBShapes.xl)
                        .padding(6.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    content()
                }
            }
        }
    }
}
