package com.zaldera.mail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme

/** Code display: each digit in a bordered box, with a wider gap before the fourth digit. */
@Composable
private fun CodeDigits(code: String) {
    val colors = OneBTheme.colors
    Row(
        modifier = Modifier
            .padding(top = 16.dp, bottom = 6.dp)
            .semantics {
                // Digits are joined with spaces, so "123456" becomes "1 2 3 4 5 6" and is
                // announced digit by digit rather than as one number.
                contentDescription = code.toList().joinToString(" ")
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The first box gets no leading gap, the fourth gets 16dp and every other gets 6dp, so six
        // digits show as two groups of three. An empty code draws no boxes, and longer codes still
        // split only once.
        code.forEachIndexed { index, d ->
            if (index == 3) Spacer(Modifier.width(16.dp))
            else if (index > 0) Spacer(Modifier.width(6.dp))
            Box(
                modifier = Modifier
                    .size(width = 42.dp, height = 54.dp)
                    .background(colors.accentTint, OneBShapes.L)
                    .border(1.dp, colors.accentTint2, OneBShapes.L),
                contentAlignment = Alignment.Center
            ) {
                OneBText(
                    d.toString(),
                    style = OneBTheme.typography.title1.copy(
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    color = colors.accentText
                )
            }
        }
    }
}
