package com.zaldera.mail.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.designsystem.LocalOneBDensity
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.panelShadow
import com.zaldera.mail.ui.main.LocalReadingPaneSlot
import com.zaldera.mail.ui.main.MailActions
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.main.ReadingPaneHost

// Focus variant: the mail-list panel, a fixed gap, and the reading-pane panel side by side.

/** Mail list row height in the focus panes. */
private val FocusDensityRow = 58.dp

/**
 * The RowScope receiver is needed for weight(1f), so the reading pane takes whatever row width is
 * left after the list panel and the 10 dp gap.
 */
@Composable
fun RowScope.FocusPanes(
    state: MainState,
    actions: MailActions,
    folders: List<Folder>,
) {
    val readingPaneSlot = LocalReadingPaneSlot.current
    val colors = OneBTheme.colors
    // The list panel gets its own density (taller rows) and has list preview turned off.
    CompositionLocalProvider(
        LocalOneBDensity provides OneBTheme.density.copy(
            rowHeight = FocusDensityRow,
            previewLines = 2,
            rowSpacing = 0.dp,
        ),
        LocalListPreview provides false,
    ) {
        // Only this call sees the overridden density and the false preview flag; the spacer and
        // reading pane keep the outer values.
        focusPanesContent(state, actions, folders)
    }
    Spacer(Modifier.width(10.dp))
    // Reading pane panel: takes the remaining width; its content is centered and capped at 880 dp.
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .panelShadow(colors.isDark)
            .background(colors.bgCard, OneBShapes.xl)
            .clip(OneBShapes.xl),
    ) {
        // The cast throws ClassCastException unless the MainState passed in also implements
        // ReadingPaneHost.
        val host = state as ReadingPaneHost
        // widthIn comes before fillMaxWidth so filling stops at 880 dp; a 1200 dp panel leaves 160
        // dp either side of the centered content.
        readingPaneSlot.Content(
            state = host,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 880.dp)
                .fillMaxWidth()
                .fillMaxHeight(),
        )
    }
}

// Mail-list grid columns.
private val colAttach = 22.dp
private val colAccount = 150.dp
private val colReceived = 110.dp
private val colFlag = 26.dp

/** The minimum width at which the full message table is shown. */
val TABLE_MIN_WIDTH = 1100.dp

/** Whether the message list shows list preview behaviour; `true` unless provided otherwise. */
val LocalListPreview = compositionLocalOf { true }
