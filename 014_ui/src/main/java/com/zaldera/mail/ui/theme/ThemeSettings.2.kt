package com.zaldera.mail.ui.theme

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.ui.common.ProBadge
import com.zaldera.mail.ui.common.proBadgeVisible
import com.zaldera.mail.ui.settings.SubTitle

// Subtitle row with a Pro badge shown when the feature is not unlocked.
@Composable
private fun ProTitle(text: String, pro: Boolean) {
    // Centers the badge vertically against the subtitle text.
    Row(verticalAlignment = Alignment.CenterVertically) {
        SubTitle(text)
        // Both checks must pass, so a true pro hides the badge even when proBadgeVisible allows it
        // for THEMES.
        if (!pro && proBadgeVisible(ProFeature.THEMES)) {
            ProBadge(Modifier.padding(start = 8.dp, bottom = 10.dp))
        }
    }
}
