/*
 * Builds the reading layout picker from five LayoutCard calls under a subtitle. The first three
 * set settings.readingPane, and the last two set the theme's layout. Each card's click hands apply
 * a lambda that builds a ThemeChange from the settings value s it receives. The three pane cards
 * copy s with a new readingPane, and when s.theme.layout is not STANDARD they also pass p, a copy
 * of the theme with layout STANDARD. The focus and table cards change only the layout, and only
 * when pro is true.
 */
package com.zaldera.mail.ui.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.ReadingLayout
import com.zaldera.mail.core.api.ReadingPanePosition
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf6_layout
import com.zaldera.mail.ui.resources.pf6_layout_bottom
import com.zaldera.mail.ui.resources.pf6_layout_bottom_sub
import com.zaldera.mail.ui.resources.pf6_layout_focus
import com.zaldera.mail.ui.resources.pf6_layout_focus_sub
import com.zaldera.mail.ui.resources.pf6_layout_off
import com.zaldera.mail.ui.resources.pf6_layout_off_sub
import com.zaldera.mail.ui.resources.pf6_layout_right
import com.zaldera.mail.ui.resources.pf6_layout_right_sub
import com.zaldera.mail.ui.resources.pf6_layout_table
import com.zaldera.mail.ui.resources.pf6_layout_table_sub
import com.zaldera.mail.ui.settings.SubTitle
import org.jetbrains.compose.resources.stringResource

// Lays out the reading layout choices (the standard layout's pane positions, focus and table)
// as a row of cards. Focus and table carry a badge when the user is not pro.
@Composable
fun ReadingLayoutGroup(settings: AppSettings) {
    // pro is read during composition, and the focus and table click lambdas capture it, so a click
    // checks the value from the latest composition.
    val pro = rememberThemePro()
    val theme = LocalResolvedTheme.current
    val apply = rememberThemeApply()
    SubTitle(stringResource(Res.string.pf6_layout))
    // std gates the three pane cards: under FOCUS or TABLE, no pane card shows as selected even
    // when settings.readingPane still matches one of them.
    val std = theme.layout == ReadingLayout.STANDARD
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        LayoutCard(
            std && settings.readingPane == ReadingPanePosition.RIGHT,
            Res.string.pf6_layout_right,
            Res.string.pf6_layout_right_sub,
            MiniLayout.RIGHT,
            badge = false,
        ) {
            // The layout check reads s.theme.layout from the lambda argument, not the captured
            // theme. For example, with layout TABLE and pane BOTTOM, tapping this card gives s
            // with pane RIGHT plus a p setting the layout to STANDARD; under STANDARD only s
            // changes.
            apply { s, _ ->
                if (s.theme.layout != ReadingLayout.STANDARD) {
                    ThemeChange(
                        s = s.copy(readingPane = ReadingPanePosition.RIGHT),
                        p = { t -> t.copy(layout = ReadingLayout.STANDARD) },
                    )
                } else {
                    ThemeChange(s = s.copy(readingPane = ReadingPanePosition.RIGHT))
                }
            }
        }
        // Same pattern as the right card with BOTTOM, so picking it from focus or table also
        // returns the layout to STANDARD.
        LayoutCard(
            std && settings.readingPane == ReadingPanePosition.BOTTOM,
            Res.string.pf6_layout_bottom,
            Res.string.pf6_layout_bottom_sub,
            MiniLayout.BOTTOM,
            badge = false,
        ) {
            apply { s, _ ->
                if (s.theme.layout != ReadingLayout.STANDARD) {
                    ThemeChange(
                        s = s.copy(readingPane = ReadingPanePosition.BOTTOM),
                        p = { t -> t.copy(layout = ReadingLayout.STANDARD) },
                    )
                } else {
                    ThemeChange(s = s.copy(readingPane = ReadingPanePosition.BOTTOM))
                }
            }
        }
        // OFF still counts as a standard layout, so this card is selected only while std holds and
        // the pane is OFF.
        LayoutCard(
            std && settings.readingPane == ReadingPanePosition.OFF,
            Res.string.pf6_layout_off,
            Res.string.pf6_layout_off_sub,
            MiniLayout.OFF,
            badge = false,
        ) {
            apply { s, _ ->
                if (s.theme.layout != ReadingLayout.STANDARD) {
                    ThemeChange(
                        s = s.copy(readingPane = ReadingPanePosition.OFF),
                        p = { t -> t.copy(layout = ReadingLayout.STANDARD) },
                    )
                } else {
                    ThemeChange(s = s.copy(readingPane = ReadingPanePosition.OFF))
                }
            }
        }
        // Without pro, the click returns ThemeChange with s unchanged and no p, so the layout
        // stays as it was.
        LayoutCard(
            theme.layout == ReadingLayout.FOCUS,
            Res.string.pf6_layout_focus,
            Res.string.pf6_layout_focus_sub,
            MiniLayout.FOCUS,
            badge = !pro,
        ) { apply { s, _ -> if (!pro) ThemeChange(s = s) else ThemeChange(p = { t -> t.copy(layout = ReadingLayout.FOCUS) }) } }
        // Neither this card nor focus touches readingPane, so the last pane choice is kept and
        // reappears when a pane card restores STANDARD.
        LayoutCard(
            theme.layout == ReadingLayout.TABLE,
            Res.string.pf6_layout_table,
            Res.string.pf6_layout_table_sub,
            MiniLayout.TABLE,
            badge = !pro,
        ) { apply { s, _ -> if (!pro) ThemeChange(s = s) else ThemeChange(p = { t -> t.copy(layout = ReadingLayout.TABLE) }) } }
    }
}
