package com.zaldera.mail.ui.rules

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zaldera.mail.core.rules.MailRule
import com.zaldera.mail.core.rules.RuleService
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf4_copy_of

import org.jetbrains.compose.resources.getString

/** Duplicates the rule just below its original, with a name derived from the original's. */
suspend fun duplicateRule(service: RuleService, rule: MailRule, order: SnapshotStateList<String>) {
    // The id is blanked so the copy is not saved under the original's id. The new id is read from
    // save's result.
    val copy = service.save(
        rule.copy(
            id = "",
            name = getString(Res.string.pf4_copy_of, rule.name),
        ),
    )
    // Example: original at index 2 puts the copy at 3. If the original is absent, indexOf gives -1
    // and the copy goes to 0.
    service.move(copy.id, order.indexOf(rule.id) + 1)
}
