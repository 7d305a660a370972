package com.zaldera.mail.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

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
            oneBAlertDialogContent(resolvedIcon, tokens, content)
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
