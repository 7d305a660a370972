/*
 * Holds the two screening decisions, approved or blocked.
 */
package com.zaldera.mail.core.api

enum class ScreenDecision {
    APPROVED, BLOCKED;
}
