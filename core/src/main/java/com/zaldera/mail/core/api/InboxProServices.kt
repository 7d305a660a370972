package com.zaldera.mail.core.api

/** The calm inbox's cross-module services. */
class InboxProServices(
    val senders: SenderBookService,
    val screener: ScreenerService? = null,
    /** Piles; may be null. */
    val piles: PileService? = null,
    /** Follow-ups; may be null. */
    val followUps: FollowUpService? = null,
)
