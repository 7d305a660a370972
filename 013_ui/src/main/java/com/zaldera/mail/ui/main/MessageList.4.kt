package com.zaldera.mail.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBMotion
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.common.InboxZeroArt
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_empty_body
import com.zaldera.mail.ui.resources.main_empty_search
import com.zaldera.mail.ui.resources.main_empty_title
import com.zaldera.mail.ui.resources.v1_empty_focused
import org.jetbrains.compose.resources.stringResource

/**
 * The empty state of the message list: a search badge when a search found nothing, otherwise the
 * inbox-zero art and title, followed by an explanatory line of body text.
 */
@Composable
private fun EmptyList(search: Boolean, focused: Boolean) {
    val colors = OneBTheme.colors
    // A one-shot entrance fade, driven by one Animatable in a LaunchedEffect.
    val shown = remember { Animatable(0f) }
    val slow = OneBTheme.motion.slow
    // Keyed on Unit, so changes to search or focused do not replay the fade; it runs again only
    // when EmptyList leaves and re-enters composition, with a fresh Animatable starting at 0.
    LaunchedEffect(Unit) { shown.animateTo(1f, tween(slow, easing = OneBMotion.Decelerate)) }
    // Centre the state in the list pane.
    Column(
        Modifier.fillMaxSize().padding(32.dp).graphicsLayer { alpha = shown.value },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The search branch shows no title; the badge and the body line alone carry the state.
        if (search) {
            Box(
                Modifier
                    .size(72.dp)
                    .background(colors.accentTint, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                OneBIcon(
                    FluentIcons.search,
                    null,
                    size = 32.dp,
                    contentColor = colors.accentText,
                )
            }
            Spacer(Modifier.height(18.dp))
        } else {
            InboxZeroArt()
            Spacer(Modifier.height(18.dp))
            OneBText(
                stringResource(Res.string.main_empty_title),
                style = OneBTheme.typography.subtitle,
                color = colors.text,
            )
            // The small 4.dp gap keeps the title and its body line reading as one group. The
            // search badge above uses the wider 18.dp.
            Spacer(Modifier.height(4.dp))
        }
        // Search takes precedence: focused picks the body text only when search is false. The
        // 300.dp cap wraps long strings into a centred block rather than one wide line.
        OneBText(
            stringResource(
                if (search) Res.string.main_empty_search
                else if (focused) Res.string.v1_empty_focused else Res.string.main_empty_body
            ),
            Modifier.widthIn(max = 300.dp),
            style = OneBTheme.typography.body.copy(textAlign = TextAlign.Center),
            color = colors.text3,
        )
    }
}
