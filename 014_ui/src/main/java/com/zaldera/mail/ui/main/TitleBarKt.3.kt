package com.zaldera.mail.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBLogo
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.WindowControlsKind
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.app_name
import com.zaldera.mail.ui.resources.sample_data_badge
import org.jetbrains.compose.resources.stringResource

// The title bar row: the leading window buttons, then the drag area holding the logo,
// app name, context label and sample-data badge.
@Composable
@Suppress("LongParameterList")
private fun TitleBarContent(
    leftButtons: List<WindowControlAction>,
    controls: @Composable (List<WindowControlAction>, WindowControlsKind) -> Unit,
    drag: @Composable (Modifier, @Composable () -> Unit) -> Unit,
    system: Boolean,
    colors: OneBColors,
    minimal: Boolean,
    context: String,
    services: MailServices,
    state: MainState,
) {
    // The leading buttons sit outside the drag slot, so only the label area is handed to drag.
    Row(Modifier.fillMaxHeight(), verticalAlignment = Alignment.CenterVertically) {
        if (leftButtons.isNotEmpty()) {
            controls(leftButtons, WindowControlsKind.Neutral)
        }
        drag(Modifier.fillMaxHeight()) {
            Row(Modifier.fillMaxHeight(), verticalAlignment = Alignment.CenterVertically) {
                // The gap appears only when leading buttons precede it, so the label otherwise
                // starts flush with the drag area.
                if (leftButtons.isNotEmpty()) {
                    Spacer(Modifier.width(6.dp))
                }
                // With system true, the logo and app name are skipped, and the context label alone
                // takes the bold style, so system plus minimal shows no text except the badge.
                if (!system) {
                    OneBLogo(24.dp)
                    Spacer(Modifier.width(12.dp))
                    // maxLines = 1 keeps each label to a single line.
                    OneBText(
                        stringResource(Res.string.app_name),
                        style = OneBTheme.typography.bodyStrong,
                        color = colors.text,
                        maxLines = 1,
                    )
                }
                // minimal hides the context label in both branches.
                if (!minimal) {
                    if (system) {
                        Spacer(Modifier.width(4.dp))
                        OneBText(
                            context,
                            style = OneBTheme.typography.bodyStrong,
                            color = colors.text,
                            maxLines = 1,
                        )
                    } else {
                        // A thin divider between the app name and the context label.
                        Spacer(Modifier.width(16.dp))
                        // The divider is 1dp wide and 18dp tall. With 16dp on each side, the
                        // context label starts 33dp after the app name.
                        Box(Modifier.width(1.dp).height(18.dp).background(colors.stroke))
                        Spacer(Modifier.width(16.dp))
                        OneBText(
                            context,
                            style = OneBTheme.typography.caption,
                            color = colors.text3,
                            maxLines = 1,
                        )
                    }
                }
                // Flag sample data, except in screenshots.
                if (services.isFake && !state.shot.shot) {
                    // The spacer sits inside the condition, so no trailing gap is left when the
                    // badge is hidden.
                    Spacer(Modifier.width(10.dp))
                    OneBText(
                        stringResource(Res.string.sample_data_badge),
                        Modifier
                            .background(colors.warningTint, OneBShapes.pill)
                            .padding(horizontal = 8.dp, vertical = 1.dp),
                        style = OneBTheme.typography.captionSmall,
                        color = colors.warning,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
