/*
 * Stores or cancels the follow-up for one sent message, then reports the outcome with a toast on
 * the reading pane host. A null plan means cancel and show the given cancelled text. Otherwise the
 * plan is saved, and the toast shows its due time, worked out from the current clock.
 */
package com.zaldera.mail.ui.calm

import com.zaldera.mail.core.api.FollowUpItem
import com.zaldera.mail.core.api.FollowUpPlan
import com.zaldera.mail.core.api.FollowUpService
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.ui.main.ReadingPaneHost
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2d_set_toast

import java.time.ZoneId
import java.util.Locale

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.compose.resources.getString

internal class FollowBarApplyPlan(
    private val svc: FollowUpService,
    private val item: FollowUpItem,
    private val plan: FollowUpPlan?,
    private val host: ReadingPaneHost,
    private val cancelled: String,
    private val services: MailServices,
    private val zone: ZoneId?,
    private val locale: Locale?,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (plan == null) {
            svc.cancel(item.sent.id)
            host.showToast(cancelled)
        } else {
            svc.set(item.sent.id, plan.copy(c = null))
            // On this branch zone and locale must be non-null, or the !! operators throw a
            // NullPointerException before any toast is shown.
            host.showToast(
                getString(
                    Res.string.pf2d_set_toast,
                    FollowUps.longWhen(
                        date = svc.dueFor(services.clock.instant(), plan),
                        zone = zone!!,
                        locale = locale!!,
                    ),
                ),
            )
        }
    }
}
