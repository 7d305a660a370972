/*
 * Resolves each Tray and each ReceiptKind to a localizable string resource and a vector icon
 * through four stateless lookups, so callers keep only the enum value and ask for its display
 * parts when drawing.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.ui.graphics.vector.ImageVector
import com.zaldera.mail.core.model.ReceiptKind
import com.zaldera.mail.core.model.Tray
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2_kind_bank
import com.zaldera.mail.ui.resources.pf2_kind_bill
import com.zaldera.mail.ui.resources.pf2_kind_booking
import com.zaldera.mail.ui.resources.pf2_kind_order
import com.zaldera.mail.ui.resources.pf2_kind_other
import com.zaldera.mail.ui.resources.pf2_kind_security
import com.zaldera.mail.ui.resources.pf2_kind_shipping
import com.zaldera.mail.ui.resources.pf2_tray_important
import com.zaldera.mail.ui.resources.pf2_tray_receipts
import com.zaldera.mail.ui.resources.pf2_tray_updates
import org.jetbrains.compose.resources.StringResource

/** Label + icon per Tray. */
object Trays {
    /**
     * None of these maps has an else branch, so a new Tray or ReceiptKind constant will not
     * compile until every map covers it.
     */
    fun label(t: Tray): StringResource = when (t) {
        // Each branch yields a StringResource key rather than text; the caller turns it into the
        // string for the current locale, for example with the Compose Resources stringResource
        // function.
        Tray.IMPORTANT -> Res.string.pf2_tray_important
        Tray.UPDATES -> Res.string.pf2_tray_updates
        Tray.RECEIPTS -> Res.string.pf2_tray_receipts
    }

    /**
     * Icons come straight from the design-system icon objects, so changing a tray's look here
     * changes it for every caller of icon.
     */
    fun icon(t: Tray): ImageVector = when (t) {
        Tray.IMPORTANT -> FluentIcons.mailInbox
        Tray.UPDATES -> CalmIcons.News
        Tray.RECEIPTS -> CalmIcons.Receipt
    }

    /**
     * Receipt kinds use the pf2_kind_ resources, a separate set from the pf2_tray_ names used for
     * trays above.
     */
    fun kindLabel(k: ReceiptKind): StringResource = when (k) {
        ReceiptKind.ORDER -> Res.string.pf2_kind_order
        ReceiptKind.SHIPPING -> Res.string.pf2_kind_shipping
        ReceiptKind.BILL -> Res.string.pf2_kind_bill
        ReceiptKind.BANK -> Res.string.pf2_kind_bank
        ReceiptKind.BOOKING -> Res.string.pf2_kind_booking
        ReceiptKind.SECURITY -> Res.string.pf2_kind_security
        ReceiptKind.OTHER -> Res.string.pf2_kind_other
    }

    /**
     * OTHER, like IMPORTANT above, takes its icon from FluentIcons; every other entry uses
     * CalmIcons.
     */
    fun kindIcon(k: ReceiptKind): ImageVector = when (k) {
        // Every branch returns an icon already defined in the icon sets; nothing is created or
        // cached in this object.
        ReceiptKind.ORDER -> CalmIcons.Cart
        ReceiptKind.SHIPPING -> CalmIcons.Truck
        ReceiptKind.BILL -> CalmIcons.Bill
        ReceiptKind.BANK -> CalmIcons.Bank
        ReceiptKind.BOOKING -> CalmIcons.Plane
        ReceiptKind.SECURITY -> CalmIcons.LockAlert
        ReceiptKind.OTHER -> FluentIcons.alert
    }
}
