package com.zaldera.mail.designsystem

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollbarAdapter
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import java.awt.Cursor

/**
 * Drag handle between two panes. [vertical] is a vertical divider that drags sideways; otherwise
 * a horizontal one that drags up and down. [onDrag] gets each drag step in pixels and
 * [onDragEnd] fires once the drag is released. The accent rule shows while hovered or dragged.
 */
@Composable
fun OneBSplitter(
    vertical: Boolean,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val src = rememberSource()
    val hovered by src.collectIsHoveredAsState()
    val dragged by src.collectIsDraggedAsState()
    val on = animateFraction(hovered || dragged, OneBTheme.motion.fast, "splitter")
    val state = rememberDraggableState(onDrag)
    Box(
        modifier
            .then(
                if (vertical) Modifier.width(OneBDimens.splitter).fillMaxHeight()
                else Modifier.height(OneBDimens.splitter).fillMaxWidth(),
            )
            .hoverable(src)
            .pointerHoverIcon(PointerIcon(Cursor(if (vertical) Cursor.E_RESIZE_CURSOR else Cursor.N_RESIZE_CURSOR)))
            .draggable(
                state = state,
                orientation = if (vertical) Orientation.Horizontal else Orientation.Vertical,
                interactionSource = src,
                onDragStopped = { onDragEnd() },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            (if (vertical) Modifier.width(2.dp).fillMaxHeight() else Modifier.height(2.dp).fillMaxWidth())
                .background(lerp(Color.Transparent, OneBTheme.colors.accent, on), OneBShapes.pill),
        )
    }
}

/** Thin overlay scrollbar that fades in while [visible]. */
@Composable
fun OneBVerticalScrollbar(
    adapter: androidx.compose.foundation.v2.ScrollbarAdapter,
    visible: Boolean,
    modifier: Modifier = Modifier,
) {
    VerticalScrollbar(adapter, modifier.alpha(scrollbarAlpha(visible)), style = oneBScrollbarStyle())
}

/** [OneBVerticalScrollbar] for the adapters of `rememberScrollbarAdapter`. */
@Composable
fun OneBVerticalScrollbar(
    adapter: ScrollbarAdapter,
    visible: Boolean,
    modifier: Modifier = Modifier,
) {
    VerticalScrollbar(adapter, modifier.alpha(scrollbarAlpha(visible)), style = oneBScrollbarStyle())
}

@Composable
private fun scrollbarAlpha(visible: Boolean): Float {
    val alpha by animateFloatAsState(
        if (visible) 1f else 0f,
        tween(OneBTheme.motion.normal, easing = OneBMotion.EasyEase),
        label = "scrollbar",
    )
    return alpha
}

@Composable
private fun oneBScrollbarStyle(): ScrollbarStyle {
    val c = OneBTheme.colors
    return ScrollbarStyle(
        minimalHeight = 24.dp,
        thickness = 6.dp,
        shape = OneBShapes.pill,
        hoverDurationMillis = OneBTheme.motion.normal,
        unhoverColor = c.text4.copy(alpha = 0.5f),
        hoverColor = c.text3,
    )
}
