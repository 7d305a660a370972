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
 * Deterministic (non-AI) Inbox → Focused/Other classifier.
 *
 * Decision ladder, first match wins:
 * 1. A user-authored [userRules] pattern (in list order) decides immediately.
 * 2. A known correspondent (caller-supplied) → FOCUSED.
 * 3. Bulk headers — `List-Unsubscribe` header present, or `Precedence` of `bulk`/`list` → OTHER.
 * 4. A `no-reply` / `noreply` / `mailer-daemon` from-address → OTHER.
 * 5. Everything else → FOCUSED (the default the inbox lands on).
 *
 * [setRule] upserts by pattern (replacing the previous rule for that pattern and appending the new
 * one). Rules are kept in memory only.
 */
class FakeInboxClassifier : InboxClassifier {

  private val rules = MutableStateFlow<List<SenderRule>>(emptyList())
  override val userRules: StateFlow<List<SenderRule>> = rules.asStateFlow()

  override fun classify(input: ClassificationInput): Classification {
    // Rule patterns are compared against this lowercased address.
    val email = input.from.email.lowercase()

    // 1. User-authored rules, first match in list order.
    rules.value.firstOrNull { it.pattern == email || (it.pattern.startsWith("@") && email.endsWith(it.pattern)) }
      ?.let { return Classification(it.tab, Classification.Reason.USER_RULE) }

    // 2. Known correspondent.
    if (input.knownCorrespondent) return Classification(InboxTab.FOCUSED, Classification.Reason.KNOWN_CORRESPONDENT)

    // 3. Bulk headers.
    val precedence = input.headers["precedence"]?.lowercase()
    // Header names are looked up in lowercase, so the map keys must be lowercase. A
    // List-Unsubscribe header counts whatever its value.
    if (input.headers.containsKey("list-unsubscribe") ||
      precedence in setOf("bulk", "list")
    ) {
      return Classification(InboxTab.OTHER, Classification.Reason.BULK_HEADERS)
    }

    // 4. No-reply senders.
    if (Regex("""^(no-?reply|noreply|mailer-daemon)""").containsMatchIn(email)) {
      // The regex is anchored only at the start, so "no-reply-team@…" matches but "info-noreply@…"
      // does not.
      return Classification(InboxTab.OTHER, Classification.Reason.NO_REPLY_SENDER)
    }

    // 5. Default.
    return Classification(InboxTab.FOCUSED, Classification.Reason.DEFAULT)
  }

  override suspend fun setRule(rule: SenderRule) {
    // Because first match wins, re-setting a pattern moves it to the end, behind rules added
    // before it. An "@domain" rule matches only addresses ending in exactly that "@domain", not
    // its subdomains.
    rules.update { (it.filterNot { r -> r.pattern == rule.pattern } + rule) }
  }

  override suspend fun removeRule(pattern: String) {
    // Removing an unknown pattern leaves the list unchanged.
    rules.update { it.filterNot { r -> r.pattern == pattern } }
  }
}
