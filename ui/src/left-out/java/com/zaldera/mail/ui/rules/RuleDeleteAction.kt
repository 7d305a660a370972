/*
 * Deletes the draft state's rule by id through the rule service, then shows a deletion toast when
 * a main host exists.
 */
package com.zaldera.mail.ui.rules

import androidx.compose.runtime.MutableState
import com.zaldera.mail.core.rules.MailRule
import com.zaldera.mail.core.rules.RuleService
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf4_deleted_toast
import org.jetbrains.compose.resources.getString

/**
 * Handles rule deletion with persistence and host notification.
 */
class RuleDeleteAction(
    private val svc: RuleService,
    private val main: MainState?,
    private val draftState: MutableState<MailRule>
) {
    suspend operator fun invoke() {
        // The toast follows the delete, so a thrown delete skips it.
        svc.delete(draftState.value.id)
        main?.showToast(getString(Res.string.pf4_deleted_toast))
    }
}
