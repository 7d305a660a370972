/*
 * Reschedules the follow-up on one sent message by setting a new plan that holds a null first
 * value and the fixed instant at.
 */
package com.zaldera.mail.ui.calm

import com.zaldera.mail.core.api.FollowUpItem
import com.zaldera.mail.core.api.FollowUpPlan
import com.zaldera.mail.core.api.FollowUpService

import java.time.Instant

import kotlinx.coroutines.CoroutineScope

internal class FollowBarReschedule(
    private val svc: FollowUpService,
    private val item: FollowUpItem,
    private val at: Instant,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        svc.set(item.sent.id, FollowUpPlan(null, at))
    }
}
