package com.zaldera.mail.ui.calm

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBAvatar
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTypography
import com.zaldera.mail.ui.common.ProTime
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2a_decided
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Each entry pairs a pattern with its decision time in epoch milliseconds; zero or negative means
 * no time was recorded.
 */
@Composable
private fun DecisionList(
    items: List<Pair<String, Long>>,
    colors: OneBColors,
    action: String,
    scope: CoroutineScope,
    onAction: suspend (String) -> Unit,
    typo: OneBTypography,
    zone: ZoneId?,
) {
    LazyColumn {
        items(items) { dec ->
            val pattern = dec.first
            val at = dec.second
            val itemMod = Modifier.fillMaxWidth().animateItem().padding(vertical = 6.dp)
            Row(
                itemMod.border(1.dp, colors.strokeSubtle, OneBShapes.l).padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only one leading "@" is stripped for the avatar, so "@example.com" shows
                // "example.com".
                OneBAvatar(pattern.removePrefix("@"), 32.dp)
                Spacer(Modifier.width(12.dp))
                // Weight lets the text take the leftover width, keeping the button at the row's
                // end.
                Column(Modifier.weight(1f)) {
                    OneBText(text = pattern, style = typo.bodyStrong, color = colors.text, maxLines = 1)
                    // Decision time is only shown when one was recorded
                    if (at > 0) {
                        // Zone must be non-null whenever any entry has a positive time.
                        val d = ProTime.shortDayTime(Instant.ofEpochMilli(at), zone!!, Locale.getDefault())
                        OneBText(
                            text = stringResource(Res.string.pf2a_decided, d),
                            color = colors.text3,
                            maxLines = 1,
                            style = typo.caption,
                        )
                    }
                }
                // onAction suspends, so the click launches it in scope; the remembered lambda is
                // rebuilt only when scope, onAction or pattern change.
                OneBButton(
                    label = action,
                    onClick = remember(scope, onAction, pattern) {
                        { scope.launch { onAction(pattern) } }
                    },
                )
            }
        }
    }
}
