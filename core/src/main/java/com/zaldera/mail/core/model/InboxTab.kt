package com.zaldera.mail.core.model

/** The inbox Focused/Other tabs. */
enum class InboxTab {
    /**
     * Only two tabs exist, so a when over them needs no else branch.
     */
    FOCUSED,
    OTHER,
}
