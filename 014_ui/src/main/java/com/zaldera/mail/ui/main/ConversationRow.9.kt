package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.designsystem.InteractionFractions
import com.zaldera.mail.ui.common.DateFormats
import kotlin.jvm.internal.Ref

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
    scope.alpha = 1f - goneFraction(gone)
    // translationX is in pixels, so 16.dp is converted in the layer's density. At a fraction of
    // 0.5 the row is half transparent and sits 8.dp left.
    scope.translationX = -with(scope) { 16.dp.toPx() } * goneFraction(gone)
}
