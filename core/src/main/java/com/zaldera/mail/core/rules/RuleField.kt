package com.zaldera.mail.core.rules

import kotlinx.serialization.Serializable

/** Which part of a message a primitive inspects. */
@Serializable
enum class RuleField {
    /**
     * Serialized by constant name, so renaming an entry breaks rules already stored; reordering
     * entries leaves them readable.
     */
    FROM,
    TO,
    CC,
    /** Any recipient, To or Cc. */
    ANY_RECIPIENT,
    SUBJECT,
    BODY,
    /** Whether the sender is in the user's address book. */
    SENDER_KNOWN,
    /** Whether the sender is one of the user's own addresses from [RuleEnv]. */
    FROM_ME,
    HAS_ATTACHMENT,
    SIZE,
    ACCOUNT,
    FOLDER,
    /** A named header. */
    HEADER,
    /** `List-Id` presence. */
    LIST_ID,
    BULK,
    PRIORITY,
    AGE_DAYS,
}
