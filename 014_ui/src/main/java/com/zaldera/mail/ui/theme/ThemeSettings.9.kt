package com.zaldera.mail.ui.theme

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.ReadingMeasure
import com.zaldera.mail.core.api.ReadingSize
import com.zaldera.mail.designsystem.OneBSegmented
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf6_text_comfortable
import com.zaldera.mail.ui.resources.pf6_text_font
import com.zaldera.mail.ui.resources.pf6_text_full
import com.zaldera.mail.ui.resources.pf6_text_measure
import com.zaldera.mail.ui.resources.pf6_text_size
import org.jetbrains.compose.resources.stringResource

/** The reading-text group's font, measure and size choices, laid out in a flow row. */
@Composable
private fun FlowRowScope.readingTextGroupContent(
    theme: ResolvedTheme,
    onChange: (((AppSettings, ThemePreview) -> ThemeChange) -> Unit),
    pro: Boolean,
) {
    Labeled(stringResource(Res.string.pf6_text_font)) { readingFontContent(theme, onChange, pro) }
    Labeled(stringResource(Res.string.pf6_text_measure)) {
        // Labels must follow ReadingMeasure's declaration order, since the selection is the enum
        // ordinal and a tapped index maps back through entries[i].
        OneBSegmented(
            listOf(stringResource(Res.string.pf6_text_comfortable), stringResource(Res.string.pf6_text_full)),
            theme.measure.ordinal,
            { i -> onChange { s, p -> ThemeChoices.measure(ReadingMeasure.entries[i], pro, s, p) } },
            buttonHeight = 36.dp,
        )
    }
    // Labels are the enum names, so they always match entries in count and order; renaming a
    // ReadingSize constant changes the text shown.
    Labeled(stringResource(Res.string.pf6_text_size)) {
        OneBSegmented(
            ReadingSize.entries.map { it.name },
            theme.size.ordinal,
            { i -> onChange { s, p -> ThemeChoices.size(ReadingSize.entries[i], pro, s, p) } },
            buttonHeight = 36.dp,
        )
    }
}
