package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.ReceiptKind
import com.zaldera.mail.core.model.ScreenMark
import com.zaldera.mail.core.model.Tray

/** Result of classifying one message. */
data class Classification(
    val tab: InboxTab,
    val reason: Reason,
    // Tray placement: Focused → IMPORTANT, otherwise UPDATES by default.
    val tray: Tray = if (tab == InboxTab.FOCUSED) Tray.IMPORTANT else Tray.UPDATES,
    val trayKind: ReceiptKind? = null,
    // Why it's in Updates.
    val trayWhy: String? = null,
    val amount: String? = null,
    val screen: ScreenMark = ScreenMark.NONE,
) {
    /**
     * Each constant names the single signal that decided the placement. The tab is stored
     * separately, and the tray default is derived from the tab, not from this reason.
     */
    enum class Reason {
        USER_RULE,             // an explicit per-sender rule decided it
        REPLY_TO_YOU,          // user replied to this sender in this thread
        KNOWN_CORRESPONDENT,   // user has sent mail to this address before
        BULK_HEADERS,          // machine-generated traffic (auto-filter / List-Unsubscribe)
        NO_REPLY_SENDER,       // noreply@... style sender
        DEFAULT,               // nothing special → Focused
        AUTOMATED,             // non-response machine mail → Other
    }
}
