package com.zaldera.mail.ui.calm

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBMotion
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2a_back_inbox
import com.zaldera.mail.ui.resources.pf2a_empty_text
import com.zaldera.mail.ui.resources.pf2a_empty_title
import com.zaldera.mail.ui.resources.pf2a_see_out
import org.jetbrains.compose.resources.stringResource

// Empty screener view: its art, text and the buttons that leave it,
// animated in once when first composed.
@Composable
private fun ScreenerEmpty(state: MainState, onSeeOut: () -> Unit) {
    val t = OneBTheme.colors

    // Remembered so the animation value survives recomposition. It starts at 0, so the content is
    // invisible until the effect below runs.
    val shown = remember { Animatable(0f) }
    val enterSpec = tween<Float>(
        durationMillis = OneBTheme.motion.slow,
        easing = OneBMotion.Decelerate,
    )
    // The Unit key runs the fade once per entry into composition and does not restart it on
    // recomposition. Leaving and re-entering composition replays it from 0.
    LaunchedEffect(Unit) { shown.animateTo(1f, enterSpec) }

    // Alpha is set inside the graphicsLayer block, so each animation frame only redraws this layer
    // instead of recomposing or re-measuring the column.
    Column(
        modifier = Modifier.fillMaxSize().graphicsLayer { alpha = shown.value },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ScreenerArt()
        Spacer(Modifier.height(16.dp))
        OneBText(
            stringResource(Res.string.pf2a_empty_title),
            style = OneBTheme.typography.subtitle,
            color = t.text,
        )
        Spacer(Modifier.height(4.dp))
        OneBText(
            stringResource(Res.string.pf2a_empty_text),
            modifier = Modifier.widthIn(max = 420.dp),
            style = OneBTheme.typography.body.copy(textAlign = TextAlign.Center),
            color = t.text3,
        )
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OneBButton(
                text = stringResource(Res.string.pf2a_see_out),
                onClick = onSeeOut,
                leadingIcon = CalmIcons.PersonNo,
            )
            OneBButton(
                text = stringResource(Res.string.pf2a_back_inbox),
                onClick = { state.open(MailboxSelector.Unified(FolderRole.INBOX)) },
                leadingIcon = FluentIcons.mailInbox,
            )
        }
    }
}
