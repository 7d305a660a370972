package com.zaldera.mail.core.api

/** Result of an unsubscribe attempt for one sender. */
public data class UnsubscribeOutcome(
    val key: String,
    val display: String,
    val result: Result,
    val website: String? = null,
    val detail: String? = null,
) {
    /** True for the `DONE_*` results. */
    public val done: Boolean
        get() = result == Result.DONE_ONE_CLICK || result == Result.DONE_EMAIL

    /**
     * Only DONE_ONE_CLICK and DONE_EMAIL make done true; NEEDS_WEBSITE, NO_LINK and FAILED leave
     * it false.
     */
    public enum class Result {
        DONE_ONE_CLICK,
        DONE_EMAIL,
        NEEDS_WEBSITE,
        NO_LINK,
        FAILED,
    }
}
