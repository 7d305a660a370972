package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBTextField
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.common.ProController
import com.zaldera.mail.ui.common.ProFlow
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.c3_code_sub
import com.zaldera.mail.ui.resources.c3_code_title
import com.zaldera.mail.ui.resources.c3_redeem
import org.jetbrains.compose.resources.stringResource

/**
 * Row for entering and redeeming a code. The caller owns codeText, so the typed text lives outside
 * this composable; pageOk and pageErr go unchanged to redeem.
 */
@Composable
private fun ColumnScope.inactiveProRedeemContent(
    c: ProController,
    pageOk: String,
    pageErr: String,
    busyFlow: ProFlow,
    colors: OneBColors,
    codeText: MutableState<String>,
) {
    // Icon | Column(title, subtitle) | spacer | Field | Redeem
    Row(verticalAlignment = Alignment.CenterVertically) {
        RowIcon(FluentIcons.tag)
        // weight(1f) gives the text column whatever width is left, so the field and button keep
        // their sizes and long labels wrap here.
        Column(Modifier.weight(1f)) {
            OneBText(stringResource(Res.string.c3_code_title), typography = OneBTheme.typography.bodyStrong, color = colors.text)
            OneBText(stringResource(Res.string.c3_code_sub), modifier = Modifier.padding(top = 1.dp),
                typography = OneBTheme.typography.caption, color = colors.text3)
        }
        Spacer(Modifier.width(14.dp))
        // minWidth guard + fixed width for the code field; input is capped at 40 characters.
        OneBTextField(
            value = codeText.value,
            onValueChange = { codeText.value = it.take(40) },
            modifier = Modifier.widthIn(min = 200.dp).width(220.dp),
            placeholder = "1BM-____-____-____",
        )
        Spacer(Modifier.width(12.dp))
        // Enabled only when the code has non-space text and no flow is Working, so taps during a
        // redeem start nothing. Only the trimmed code is sent.
        OneBButton(
            stringResource(Res.string.c3_redeem),
            { c.redeem(codeText.value.trim(), pageOk, pageErr) },
            enabled = codeText.value.isNotBlank() && busyFlow !is ProFlow.Working,
        )
    }
}
