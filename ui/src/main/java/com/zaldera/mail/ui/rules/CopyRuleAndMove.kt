package com.zaldera.mail.ui.rules

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zaldera.mail.core.rules.MailRule
import com.zaldera.mail.core.rules.RuleService
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf4_copy_of

import org.jetbrains.compose.resources.getString

/** Saves a copy of `r` and moves it immediately below its source. */
suspend fun copyRuleAndMove(
    svc: RuleService, r: MailRule, order: SnapshotStateList<String>,
) {
    val copy = svc.save(r.copy(id = "", name = getString(Res.string.pf4_copy_of, r.name)))
    // The id comes from the rule that save returns. If r.id is not in order, indexOf gives -1, so
    // the copy goes to position 0.
    svc.move(copy.id, order.indexOf(r.id) + 1)
}
