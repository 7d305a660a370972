/*
 * Saves a rule, naming it when blank, then either confirms or applies the saved rule to the given
 * matches, and dismisses; a failed save reports into the error and saving states instead.
 */
package com.zaldera.mail.ui.rules

import androidx.compose.runtime.MutableState
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.rules.MailRule
import com.zaldera.mail.core.rules.RuleService
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf4_applied
import com.zaldera.mail.ui.resources.pf4_saved
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString

/**
 * Handles rule persistence, auto-naming, and retrospective application logic.
 */
class RuleSaveAction(
    private val rule: MailRule,
    private val matches: List<MessageSummary>?,
    private val svc: RuleService,
    private val main: MainState?,
    private val onDismiss: () -> Unit,
    private val errorState: MutableState<String?>,
    private val savingState: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // A blank name, including whitespace only, is replaced by the default name built from the
        // rule.
        val named = if (rule.name.isBlank()) {
            rule.copy(name = defaultName(rule))
        } else {
            rule
        }
        // Save failures are captured rather than thrown so they can be shown in the error state.
        val result = runCatching { svc.save(named) }
        if (result.isFailure) {
            errorState.value = result.exceptionOrNull()?.message
            // Clearing the flag lets the form be used again, since onDismiss is not called on this
            // path.
            savingState.value = false
        } else {
            val saved = result.getOrThrow()
            // If there is nothing to apply, confirm the save and finish.
            if (matches.isNullOrEmpty()) {
                main?.showToast(getString(Res.string.pf4_saved))
                onDismiss()
                return
            }
            // Apply the rule to all matching messages.
            val applied = svc.applyNow(saved, matches)
            val host = main
            // Without a host the rule is still applied, but no count toast or follow-up action
            // appears.
            if (host != null) {
                host.showToast(
                    getPluralString(
                        Res.plurals.pf4_applied,
                        applied.count,
                        applied.count,
                    ),
                    RuleAppliedAction(svc, applied),
                )
            }
            onDismiss()
        }
    }
}
