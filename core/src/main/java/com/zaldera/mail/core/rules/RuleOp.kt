package com.zaldera.mail.core.rules

import kotlinx.serialization.Serializable

/**
 * The comparison applied between a primitive's field and its value.
 */
@Serializable
enum class RuleOp {
    /** Substring present. */
    CONTAINS,
    /**
     * Stored by constant name, like RuleField, so renaming any entry breaks rules already
     * serialized.
     */
    NOT_CONTAINS,

    /** Exact match. */
    IS,
    IS_NOT,

    STARTS_WITH,
    ENDS_WITH,

    /** Any of several values present. */
    HAS_ANY,

    /** Regular expression match. */
    MATCHES,

    /** Numeric comparisons. */
    GREATER,
    LESS,

    /** Presence tests. */
    YES,
    NO,
}
