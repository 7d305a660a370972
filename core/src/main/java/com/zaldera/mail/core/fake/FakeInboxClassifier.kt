/*
 * Classifies a message into an inbox tab with a reason, using user sender rules held in a
 * MutableStateFlow. classify reads the list's current value on every call, so a change made by
 * setRule or removeRule applies to the next classification and is published through userRules.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.Classification
import com.zaldera.mail.core.api.ClassificationInput
import com.zaldera.mail.core.api.InboxClassifier
import com.zaldera.mail.core.api.SenderRule
import com.zaldera.mail.core.model.InboxTab
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Test double usable from any target. Checks, in order: the first user rule matching the
 * address (exact, or a `@domain` suffix), a known correspondent, bulk headers, then a
 * no-reply sender; anything else is Focused. `refine` is inherited.
 */
public class FakeInboxClassifier : InboxClassifier {

  private val rules = MutableStateFlow<List<SenderRule>>(emptyList())
  override val userRules: StateFlow<List<SenderRule>> = rules.asStateFlow()

  override fun classify(input: ClassificationInput): Classification {
    // Only the address is lowercased, so a rule matches only when its pattern is stored in
    // lowercase.
    val email = input.from.email.lowercase()

    rules.value.firstOrNull {
      // "@example.org" matches an address at example.org but not one at sub.example.org. The first
      // matching rule wins.
      it.pattern == email || (it.pattern.startsWith("@") && email.endsWith(it.pattern))
    }?.let {
      return Classification(it.tab, Classification.Reason.USER_RULE)
    }

    if (input.knownCorrespondent) {
      return Classification(InboxTab.FOCUSED, Classification.Reason.KNOWN_CORRESPONDENT)
    }

    // Header names are looked up in lowercase. The value is lowercased, so "Bulk" counts, and a
    // missing header gives null, which is not in the set.
    val bulkPrecedence = input.headers["precedence"]?.lowercase() in setOf("bulk", "list")
    if ("list-unsubscribe" in input.headers || bulkPrecedence) {
      return Classification(InboxTab.OTHER, Classification.Reason.BULK_HEADERS)
    }

    // Anchored at the start: addresses beginning no-reply, noreply or mailer-daemon match; one
    // beginning support-noreply does not.
    if (Regex("^(no-?reply|noreply|mailer-daemon)").containsMatchIn(email)) {
      return Classification(InboxTab.OTHER, Classification.Reason.NO_REPLY_SENDER)
    }

    return Classification(InboxTab.FOCUSED, Classification.Reason.DEFAULT)
  }

  override suspend fun setRule(rule: SenderRule) {
    // Replaces any rule with the same pattern and appends the new one, so re-setting a rule also
    // moves it last in match order.
    rules.update { it.filter { r -> r.pattern != rule.pattern } + rule }
  }

  override suspend fun removeRule(pattern: String) {
    rules.update { it.filter { r -> r.pattern != pattern } }
  }
}
