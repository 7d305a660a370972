/*
 * Lists the kinds of action a mail rule can take, serialized by constant name.
 */
package com.zaldera.mail.core.rules

import kotlinx.serialization.Serializable

/// Rule-action vocabulary.
@Serializable
enum class RuleActionType {
    /**
     * Renaming a constant stops earlier serialized rules from reading back.
     */
    MOVE, COPY, ARCHIVE, DELETE, MARK_READ, FLAG,
    CATEGORY, FOCUSED, OTHER,
    SNOOZE,
    NO_NOTIFY, NOTIFY_ALWAYS,
}
