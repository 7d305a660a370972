package com.zaldera.mail.ui.calm

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.zaldera.mail.core.api.ScreenerSender
import com.zaldera.mail.core.classify.TrayReason
import com.zaldera.mail.core.model.ReceiptKind
import com.zaldera.mail.core.model.Tray
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2a_why_auto
import com.zaldera.mail.ui.resources.pf2a_why_bank
import com.zaldera.mail.ui.resources.pf2a_why_bill
import com.zaldera.mail.ui.resources.pf2a_why_booking
import com.zaldera.mail.ui.resources.pf2a_why_list
import com.zaldera.mail.ui.resources.pf2a_why_mentions
import com.zaldera.mail.ui.resources.pf2a_why_order
import com.zaldera.mail.ui.resources.pf2a_why_person
import com.zaldera.mail.ui.resources.pf2a_why_security
import com.zaldera.mail.ui.resources.pf2a_why_shipping
import org.jetbrains.compose.resources.stringResource

// Chooses the icon and the explanation text telling why a sender was screened.
@Composable
private fun whyFor(s: ScreenerSender): Pair<ImageVector, String> {
    val reasons = TrayReason.decode(s.why)
    // Mentions take precedence over every other reason, but only for one-to-one mail: a bulk
    // reason or a list id sends the sender to the list text instead.
    if (s.mentions.isNotEmpty() && TrayReason.BULK !in reasons && s.listId == null) {
        val names = s.mentions.joinToString(", ")
        return FluentIcons.people to stringResource(Res.string.pf2a_why_mentions, names)
    }
    val (icon, strRes) = when {
        // Branch order matters because the first match wins. A list sender that also has a receipt
        // kind or is automated still gets the list text.
        TrayReason.BULK in reasons || s.listId != null ->
            CalmIcons.News to Res.string.pf2a_why_list
        // A receipt kind counts only when the guessed tray is receipts. Otherwise the kind is
        // ignored and the later branches decide.
        s.kind != null && s.guess == Tray.RECEIPTS ->
            FluentIcons.info to when (s.kind) {
                ReceiptKind.ORDER -> Res.string.pf2a_why_order
                ReceiptKind.SHIPPING -> Res.string.pf2a_why_shipping
                ReceiptKind.BILL -> Res.string.pf2a_why_bill
                ReceiptKind.BANK -> Res.string.pf2a_why_bank
                ReceiptKind.BOOKING -> Res.string.pf2a_why_booking
                ReceiptKind.SECURITY -> Res.string.pf2a_why_security
                else -> Res.string.pf2a_why_auto
            }
        TrayReason.AUTOMATED_SENDER in reasons ||
            TrayReason.MACHINE in reasons ->
            FluentIcons.info to Res.string.pf2a_why_auto
        else ->
            FluentIcons.info to Res.string.pf2a_why_person
    }
    return icon to stringResource(strRes)
}
