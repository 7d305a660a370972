package com.zaldera.mail.core.ops

import kotlinx.serialization.Serializable

/** One queued operation; [nextStep] is the index of the next step in [steps] to run. */
@Serializable
data class QueuedOp(
    val id: String,
    val groupId: String,
    val accountId: String,
    val spec: OpSpec,
    val createdAtMs: Long,
    val steps: List<Step>,
    val nextStep: Int = 0,
    val attempts: Int = 0,
    val lastError: String? = null,
    val before: List<SummarySnap> = emptyList(),
    val removedLocally: Boolean = false,
    val isInverse: Boolean = false,
    val rules: List<String> = emptyList(),
) {
    /** True once every step has been run. */
    val done: Boolean get() = nextStep >= steps.size
}
