/*
 * Suspends until the items flow emits a list containing any REPLY_LATER item, then returns that
 * whole unfiltered list.
 */
package com.zaldera.mail.ui.calm

import com.zaldera.mail.core.api.PileItem
import com.zaldera.mail.core.api.PileService
import com.zaldera.mail.core.model.Pile
import kotlinx.coroutines.flow.first

internal suspend fun firstInARowItems(svc: PileService): List<PileItem> {
    return svc.items.first { it.any { p -> p.pile == Pile.REPLY_LATER } }
}
