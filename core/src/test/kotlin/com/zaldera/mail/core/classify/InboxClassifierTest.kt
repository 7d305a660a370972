package com.zaldera.mail.core.classify

import com.zaldera.mail.core.api.Classification
import com.zaldera.mail.core.api.ClassificationInput
import com.zaldera.mail.core.api.SenderRule
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.InboxTab
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class InboxClassifierTest {

    private fun input(from: String, subject: String = "Hello there", headers: Map<String, String> = emptyMap(), known: Boolean = false) =
        ClassificationInput(Address(from), listOf(Address("ann@example.test")), subject, headers, known)

    @Test
    fun `Focused and Other follow a sender rule first, then the bulk signals`() = runBlocking {
        val store = InMemorySenderRuleStore()
        val classifier = RuleInboxClassifier.create(store)
        val news = input("news@shop.test", "Weekly deals", mapOf("list-unsubscribe" to "<mailto:leave@shop.test>", "list-id" to "<deals.shop.test>"))

        assertEquals(InboxTab.OTHER, classifier.classify(news).tab)
        assertEquals(Classification.Reason.BULK_HEADERS, classifier.classify(news).reason)
        assertEquals(Classification.Reason.KNOWN_CORRESPONDENT, classifier.classify(input("bob@example.test", known = true)).reason)
        assertEquals(InboxTab.OTHER, classifier.classify(input("no-reply@bank.test")).tab)
        assertEquals(InboxTab.FOCUSED, classifier.classify(input("carol@example.test")).tab)

        classifier.setRule(SenderRule("News@Shop.test", InboxTab.FOCUSED))
        val ruled = classifier.classify(news)
        assertEquals(InboxTab.FOCUSED to Classification.Reason.USER_RULE, ruled.tab to ruled.reason)
        // The rule is written through to the store a restart reads.
        assertEquals(InboxTab.FOCUSED, RuleInboxClassifier.create(store).classify(news).tab)
        classifier.removeRule("news@shop.test")
        assertEquals(InboxTab.OTHER, classifier.classify(news).tab)
    }
}
