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

// Saves the rule (naming it if blank), applies it to the matches and reports the
// result; the toast after applying offers an undo action.
internal suspend fun saveRuleAndNotify(
    rule: MailRule,
    matches: List<MessageSummary>?,
    svc: RuleService,
    main: MainState?,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // A blank name (empty or whitespace only) is replaced by defaultName before saving.
    val toSave = if (rule.name.isBlank()) rule.copy(name = defaultName(rule)) else rule
    // On failure the message goes to error and saving is reset so the user can retry; the dialog
    // stays open.
    val saved = runCatching { svc.save(toSave) }.getOrElse {
        error.value = it.message
        saving.value = false
        return
    }
    // Nothing to apply: confirm the save and close.
    if (matches.isNullOrEmpty()) {
        main?.showToast(getString(Res.string.pf4_saved))
        onDismiss()
        return
    }
    // Apply the saved rule to the current matches right away.
    val applied = svc.applyNow(saved, matches)
    // Without MainState there is nowhere to offer undo, so the dialog just closes.
    if (main == null) {
        onDismiss()
        return
    }
    val msg = getPluralString(Res.plurals.pf4_applied, applied.count, applied.count)
    // The undo action receives the applyNow result.
    main.showToast(msg) { svc.undo(applied) }
    onDismiss()
}
