package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme

@Composable
private fun Actions(content: @Composable () -> Unit) {
    // FlowRow wraps buttons onto extra rows when they don't fit; each row stays centered with 8dp
    // gaps both ways.
    FlowRow(
        modifier = Modifier.padding(top = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        content()
    }
}

@Composable
private fun Title(text: String) {
    OneBText(
        text = text,
        modifier = Modifier.padding(bottom = 4.dp),
        style = OneBTheme.typography.subtitle.copy(textAlign = TextAlign.Center),
        color = OneBTheme.colors.text,
    )
}

@Composable
private fun Body(text: String) = Body(AnnotatedString(text))

@Composable
private fun Body(text: AnnotatedString) {
    OneBText(
        text = text,
        modifier = Modifier.widthIn(max = 380.dp),
        style = OneBTheme.typography.body.copy(textAlign = TextAlign.Center),
        color = OneBTheme.colors.text3,
    )
}
