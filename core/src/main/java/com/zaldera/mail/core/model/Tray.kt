/*
 * Lists the three triage trays, each mapped to an inbox tab.
 */
package com.zaldera.mail.core.model

/** The triage trays. */
enum class Tray {
    IMPORTANT,
    UPDATES,
    RECEIPTS,
    ;

    /**
     * Only IMPORTANT goes to FOCUSED; the other trays go to OTHER.
     */
    val tab: InboxTab get() = if (this == IMPORTANT) InboxTab.FOCUSED else InboxTab.OTHER
}
