/*
 * Deletes the draft's rule through RuleService, then shows a localized toast only if a MainState
 * is given.
 */
package com.zaldera.mail.ui.rules

import androidx.compose.runtime.MutableState
import com.zaldera.mail.core.rules.MailRule
import com.zaldera.mail.core.rules.RuleService
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf4_deleted_toast
import org.jetbrains.compose.resources.getString

// Deletes the rule and shows a toast.
internal suspend fun deleteRuleAndNotify(
    svc: RuleService,
    main: MainState?,
    draft: MutableState<MailRule>,
) {
    // If delete throws, the exception propagates and no toast is shown.
    svc.delete(draft.value.id)
    main?.showToast(getString(Res.string.pf4_deleted_toast))
}
