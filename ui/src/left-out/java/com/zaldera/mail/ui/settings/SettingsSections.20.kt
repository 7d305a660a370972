/*
 * Draws small appearance previews and builds the Reading and Notifications settings cards. The
 * theme preview paints a miniature with drawMini on a Canvas. Its system variant paints the light
 * miniature first, then paints the dark one clipped to a slanted band on the right. The sections
 * read the settings flow from LocalMailServices as Compose state, show it through segmented
 * controls and switches, and launch each save in a remembered coroutine scope. The controls show
 * the collected values, so they change when the flow emits.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.Dp
import com.zaldera.mail.core.api.ReadingPanePosition
import com.zaldera.mail.designsystem.OneBSegmented
import com.zaldera.mail.designsystem.OneBSwitch
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.settings_close_to_tray
import com.zaldera.mail.ui.resources.settings_mark_read_after
import com.zaldera.mail.ui.resources.settings_mark_read_later
import com.zaldera.mail.ui.resources.settings_mark_read_never
import com.zaldera.mail.ui.resources.settings_mark_read_now
import com.zaldera.mail.ui.resources.settings_newest_first
import com.zaldera.mail.ui.resources.settings_notifications
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun MiniPreview(dark: Boolean, system: Boolean = false, layout: ReadingPanePosition) {
    Canvas(Modifier.fillMaxSize()) {
        // When system is true the dark argument is ignored, and both variants are drawn.
        if (system) {
            drawMini(false, layout)
            // The dark half is drawn over a diagonal band on the right.
            val p = Path().apply {
                // The band's top edge starts at 58% of the width and its bottom edge at 42%. On a
                // 100×60 canvas the polygon is (58,0), (100,0), (100,60), (42,60), which gives a
                // diagonal split.
                moveTo(size.width * 0.58f, 0f)
                lineTo(size.width, 0f)
                lineTo(size.width, size.height)
                lineTo(size.width * 0.42f, size.height)
                close()
            }
            // Only pixels inside the polygon are repainted dark, so the light miniature stays
            // visible to the left of the diagonal.
            clipPath(p) {
                drawMini(true, layout)
            }
        } else {
            drawMini(dark, layout)
        }
    }
}

/**
 * Stacks rows of equal rowHeight, each holding one circle of diameter avatar, so the preview is
 * rows × rowHeight tall. A rows value of zero draws nothing.
 */
@Composable
private fun DensityPreview(avatar: Dp, rowHeight: Dp, rows: Int) {
    val colors = OneBTheme.colors
    Column(Modifier.fillMaxWidth()) {
        repeat(rows) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(rowHeight)
                    .drawBehind {
                        // Hairline along the bottom edge of each row.
                        drawLine(
                            colors.strokeSubtle,
                            Offset(0f, size.height - 0.5f),
                            Offset(size.width, size.height - 0.5f),
                            strokeWidth = 1f
                        )
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(avatar).clip(CircleShape).background(colors.strokeSubtle))
            }
        }
    }
}

// ── Reading ─────────────────────────────────────────────────────────────────

@Composable
fun ReadingSection() {
    val services = LocalMailServices.current
    val scope = rememberCoroutineScope()
    // Recomposes the section whenever the settings flow emits a new value.
    val settings by services.settings.collectAsState()
    SettingsCard {
        Column {
            SettingRow(label = stringResource(Res.string.settings_mark_read_after), hint = "reading pane") {
                // Position matters: 0 means immediately, 2 means two seconds, and null means
                // never. Each entry lines up with the label at the same index.
                val optionsSec = listOf(0, 2, null)
                val labels = listOf(
                    stringResource(Res.string.settings_mark_read_now),
                    pluralStringResource(Res.plurals.settings_mark_read_later, 2, 2),
                    stringResource(Res.string.settings_mark_read_never)
                )
                // A stored value that is not in optionsSec gives -1, which is raised to 0. A
                // stored value of 5 seconds therefore shows "now" as selected.
                val idx = optionsSec.indexOf(settings.markReadAfterSeconds).coerceAtLeast(0)
                OneBSegmented(
                    labels,
                    idx,
                    { i -> scope.launch { saveMarkReadAfter(services, optionsSec, i) } }
                )
            }
            SettingsDivider()
            SettingRow(label = stringResource(Res.string.settings_newest_first), hint = "date order") {
                OneBSwitch(
                    settings.newestFirst,
                    { v -> scope.launch { saveNewestFirst(services, v) } }
                )
            }
        }
    }
}

// ── Notifications ───────────────────────────────────────────────────────────

@Composable
private fun NotificationsSection(
    platform: PlatformApi
) {
    val services = LocalMailServices.current
    val scope = rememberCoroutineScope()
    val settings by services.settings.collectAsState()
    SettingsCard {
        Column {
            SettingRow(label = stringResource(Res.string.settings_notifications), hint = "system") {
                OneBSwitch(
                    settings.notifications,
                    { v -> scope.launch { saveNotifications(services, v) } }
                )
            }
            // The divider and the close-to-tray row appear only when the platform reports support.
            // Otherwise the stored closeToTray value is not shown.
            if (platform.supportsCloseToTray) {
                SettingsDivider()
                SettingRow(label = stringResource(Res.string.settings_close_to_tray), hint = "menu bar") {
                    OneBSwitch(
                        settings.closeToTray,
                        { v -> scope.launch { saveCloseToTray(services, v) } }
                    )
                }
            }
        }
    }
}
