package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.designsystem.InteractionFractions
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBCountPill
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.ui.common.DateFormats

// Sender line of a conversation row, followed by the message count when it is a thread.
@Composable
private fun ConversationRowContent(
    c: Conversation, sender: String, unread: Boolean, conv: Boolean, selected: Boolean,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With fill = false the sender text takes only the width it needs, so the pill sits right
        // after a short name, while a long name is limited to the width left after the pill and
        // the pill stays on screen.
        FromText(c, sender, unread, 15, Modifier.weight(1f, fill = false))
        if (conv) {
            Spacer(Modifier.width(6.dp))
            OneBCountPill(c.messageCount, selected = selected)
        }
    }
}

// Trailing area of a conversation row: icons, amount and time, swapped for the actions on hover.
@Composable
private fun ConversationRowHoverSwap(
    st: InteractionFractions, iconsAlpha: Float, c: Conversation, amount: String?,
    colors: OneBColors, timeOverride: Pair<androidx.compose.ui.graphics.vector.ImageVector, String>?,
    formats: DateFormats, unread: Boolean, actions: MailActions,
) {
    HoverSwap(
        st.hover,
        normal = {
            Row(modifier = Modifier.alpha(iconsAlpha), verticalAlignment = Alignment.CenterVertically) {
                RowIcons(c)
                Spacer(Modifier.width(8.dp))
                if (amount != null) {
                    OneBText(amount, style = OneBTheme.typography.caption.copy(fontWeight = OneBTheme.typography.strong),
                        color = colors.text2, maxLines = 1)
                    // This gap belongs to the amount, so a null amount leaves a single 8dp gap
                    // before the time.
                    Spacer(Modifier.width(8.dp))
                }
                // An override replaces the formatted date entirely, and unread is not passed to
                // it.
                if (timeOverride != null) AccentTime(timeOverride.first, timeOverride.second)
                else TimeText(formats.short(c.date), unread)
            }
        },
        // The action block is shifted 4dp along x.
        actions = { HoverActions(c, st.hover, actions, Modifier.offset(x = 4.dp)) },
    )
}
