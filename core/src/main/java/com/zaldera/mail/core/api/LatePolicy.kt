package com.zaldera.mail.core.api

/**
 * How a send that comes due late is handled: SEND sends it, ASK asks first, DRAFTS keeps it in Drafts.
 */
enum class LatePolicy { SEND, ASK, DRAFTS }
