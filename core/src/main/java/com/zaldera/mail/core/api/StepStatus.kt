package com.zaldera.mail.core.api

/** Status of a single step. */
enum class StepStatus {
    /**
     * Declaration order sets each ordinal and compareTo; reordering changes both.
     */
    RUNNING,
    FOUND,
    NOT_FOUND,
    FAILED,
    SKIPPED,
}
