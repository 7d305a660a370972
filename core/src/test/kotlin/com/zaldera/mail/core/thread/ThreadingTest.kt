package com.zaldera.mail.core.thread

import com.zaldera.mail.core.api.MessageRecord
import com.zaldera.mail.core.api.ThreadingHeaders
import com.zaldera.mail.core.fake.FakeData
import com.zaldera.mail.core.fake.FakeMailStore
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ThreadingTest {

    @Test
    fun `replies join their thread by references and by subject, and the store follows`() = runBlocking {
        val data = FakeData()
        val store = FakeMailStore(data)
        val account = data.accounts.first()
        val inbox = data.folders.first { it.accountId == account.id && it.role == FolderRole.INBOX }
        val assigner = ConversationAssigner(JwzThreadIndex(), store)
        val t0 = Instant.parse("2026-10-01T10:00:00Z")
        val bob = Address("bob@example.test", "Bob")
        val me = Address(account.email)
        fun record(key: String, subject: String, at: Instant, inReplyTo: String? = null, from: Address = bob) = MessageRecord(
            MessageSummary(MessageId("t:$key"), account.id, inbox.id, ConversationId("t:$key"), null, "$key@example.test",
                from, listOf(me), subject = subject, preview = "", date = at),
            ThreadingHeaders("<$key@example.test>", inReplyTo?.let { "<$it@example.test>" }, listOfNotNull(inReplyTo?.let { "<$it@example.test>" }),
                subject, at, listOf(from, me), FolderRole.INBOX),
        )

        val first = assigner.upsert(account.id, listOf(record("a", "Quarterly numbers for the board", t0)), setOf(account.email))
        // A reply that names its parent, and replies that carry no threading headers at all.
        val later = assigner.upsert(
            account.id,
            listOf(
                record("b", "Re: Quarterly numbers for the board", t0.plusSeconds(3600), inReplyTo = "a", from = me),
                record("c", "AW: Quarterly numbers for the board", t0.plusSeconds(7200)),
                record("d", "Re: Quarterly numbers for the board", t0.plusSeconds(90L * 86_400)),
            ),
            setOf(account.email),
        )
        val conv = first.getValue(MessageId("t:a"))
        assertTrue(conv.value.startsWith("${account.id.value}:t"))
        assertEquals(conv, later[MessageId("t:b")])
        assertEquals(conv, later[MessageId("t:c")])
        assertNotEquals(conv, later[MessageId("t:d")], "the subject fallback only reaches back 30 days")
        assertEquals(conv, store.state.value.messages.getValue(MessageId("t:c")).conversationId)
    }

    @Test
    fun `subjects lose reply markers, counters and list tags`() {
        assertEquals("quarterly numbers", Subjects.normalize("Re: [EXT] FW:  Quarterly   Numbers"))
        assertEquals("informe", Subjects.normalize("re^2: AW(3): Informe"))
        assertTrue(Subjects.isReply("RV: Pedido"))
        assertFalse(Subjects.isReply("Reunión"))
        assertTrue(Subjects.isGeneric("hola"))
    }
}
