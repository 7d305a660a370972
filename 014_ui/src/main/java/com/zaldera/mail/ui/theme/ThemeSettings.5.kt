package com.zaldera.mail.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.designsystem.OneBRadio
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.animateFraction
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.focusRing
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.common.ProBadge
import com.zaldera.mail.ui.common.proBadgeVisible
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

// Draws one selectable theme-layout card with its preview, radio control, title and subtitle,
// and a pro badge when needed.
@Composable
private fun androidx.compose.foundation.layout.RowScope.LayoutCard(
    on: Boolean,
    title: StringResource,
    sub: StringResource,
    mini: MiniLayout,
    badge: Boolean,
    onClick: () -> Unit,
) {
    val colors = OneBTheme.colors
    val source = rememberSource()
    val st = rememberInteraction(source)
    // sel blends the unselected and selected looks, so the border width runs from 1.dp to 2.dp; at
    // sel 0.5 it is 1.5.dp.
    val sel = animateFraction(on, OneBTheme.motion.normal, "layCard")
    // The inner lerp applies hover and the outer one moves toward accent, so at sel 1 the border
    // is accent whatever the hover. Clickable and focusRing come before padding, so the padded
    // area also takes clicks and the ring follows the card's outer shape.
    Column(
        Modifier
            .weight(1f)
            .heightIn(min = 190.dp)
            .background(colors.bgCard, OneBShapes.xl)
            .border(
                1.dp + 1.dp * sel,
                lerp(lerp(colors.stroke, colors.strokeStrong, st.hover), colors.accent, sel),
                OneBShapes.xl,
            )
            .focusRing(st, OneBShapes.xl)
            .fluentClickable(source, onClick = onClick)
            .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 10.dp),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(74.dp)
                .background(colors.bgPressed, OneBShapes.m),
        ) { MiniLayoutPreview(mini) }
        Spacer(Modifier.height(10.dp))
        // Top alignment keeps the radio beside the first title line when the title wraps.
        Row(Modifier.padding(horizontal = 2.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.padding(top = 1.dp)) { OneBRadio(checked = on) }
            Spacer(Modifier.width(8.dp))
            Column {
                OneBText(stringResource(title), style = OneBTheme.typography.body, color = colors.text, maxLines = 2)
                // The badge needs both the caller's flag and the THEMES visibility check.
                if (badge && proBadgeVisible(ProFeature.THEMES)) {
                    com.zaldera.mail.ui.common.ProBadge(Modifier.padding(top = 3.dp, bottom = 2.dp))
                }
                OneBText(stringResource(sub), style = OneBTheme.typography.caption, color = colors.text3, maxLines = 3)
            }
        }
    }
}
