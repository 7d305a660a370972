package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.SenderEntry
import com.zaldera.mail.core.classify.InMemorySenderRuleStore
import com.zaldera.mail.core.classify.RuleInboxClassifier

/**
 * The classifier step of FakeCalm's `create`: a [RuleInboxClassifier] over an in-memory
 * rule store seeded with [book].
 */
internal suspend fun fakeCalmClassifierBlock(book: List<SenderEntry>): RuleInboxClassifier =
    RuleInboxClassifier.create(InMemorySenderRuleStore(initialRules = book))
