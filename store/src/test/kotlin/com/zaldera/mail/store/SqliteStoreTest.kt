package com.zaldera.mail.store

import com.zaldera.mail.core.api.MessageRecord
import com.zaldera.mail.core.api.SearchQuery
import com.zaldera.mail.core.api.StoredOperation
import com.zaldera.mail.core.api.ThreadingHeaders
import com.zaldera.mail.core.api.TrayChoice
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.Attachment
import com.zaldera.mail.core.model.AttachmentId
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.Flags
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.OperationId
import com.zaldera.mail.core.model.Tray
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import kotlin.io.path.isRegularFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class SqliteStoreTest {
    @TempDir
    lateinit var dir: Path

    private val now = Instant.parse("2025-03-20T10:00:00Z")
    private val account = AccountId("acc")
    private val inbox = Folder(FolderId("acc:inbox"), account, "INBOX", "Inbox", FolderRole.INBOX)
    private val sent = Folder(FolderId("acc:sent"), account, "Sent", "Sent", FolderRole.SENT)

    private fun open() = SqliteMailStore.open(dir, ZoneOffset.UTC, Clock.fixed(now, ZoneOffset.UTC))

    private fun <T> withStore(block: suspend (SqliteStore) -> T): T {
        val opened = open()
        try {
            return runBlocking { block(opened.sqlite) }
        } finally {
            opened.close()
        }
    }

    private fun record(
        id: String,
        folder: Folder,
        from: Address,
        subject: String,
        minutesAgo: Long,
        conversation: String = id,
        to: List<Address> = listOf(Address("me@example.com")),
        tab: InboxTab? = null,
        header: String = "<$id@example.com>",
        seen: Boolean = false,
        attachments: Boolean = false,
    ): MessageRecord {
        val date = now.minusSeconds(minutesAgo * 60)
        return MessageRecord(
            MessageSummary(
                id = MessageId(id), accountId = account, folderId = folder.id,
                conversationId = ConversationId(conversation), uid = minutesAgo, headerMessageId = header,
                from = from, to = to, subject = subject, preview = subject, date = date,
                flags = Flags(seen = seen), hasAttachments = attachments, tab = tab,
            ),
            ThreadingHeaders(header, null, emptyList(), subject, date, listOf(from) + to, folder.role),
        )
    }

    private val alice = Address("alice@example.com", "Alice Martin")
    private val bob = Address("bob@example.org", "Bob")

    @Test
    fun `the store creates its schema and reopens with its data`() {
        withStore { s ->
            s.replaceFolders(account, listOf(inbox, sent))
            s.upsertMessages(listOf(record("m1", inbox, alice, "Hello", 5)))
        }
        withStore { s ->
            assertEquals(listOf("Inbox", "Sent"), s.folders(account).first().map { it.name })
            assertEquals("Hello", s.message(MessageId("m1")).first()?.subject)
            assertEquals(1, s.folder(inbox.id).first()?.unreadCount)
        }
    }

    @Test
    fun `a version 3 database is migrated to trays and the sender book`() {
        withStore { s ->
            s.replaceFolders(account, listOf(inbox))
            s.upsertMessages(listOf(record("m1", inbox, alice, "News", 5, tab = InboxTab.OTHER)))
        }
        // Take the file back to schema 3: no tray columns, sender rules instead of the book.
        DriverManager.getConnection("jdbc:sqlite:${dir.resolve("mail.db")}").use { c ->
            c.createStatement().use { st ->
                for (col in listOf("tray", "tray_kind", "tray_why", "tray_amount", "screen")) {
                    st.execute("ALTER TABLE message DROP COLUMN $col")
                }
                st.execute("DROP TABLE sender_book")
                st.execute("DROP TABLE mark_index")
                st.execute("CREATE TABLE sender_rule (pattern TEXT NOT NULL PRIMARY KEY, tab TEXT NOT NULL, created_at INTEGER NOT NULL)")
                st.execute("INSERT INTO sender_rule VALUES ('alice@example.com', 'FOCUSED', 7)")
                st.execute("PRAGMA user_version = 3")
            }
        }
        withStore { s ->
            assertEquals(Tray.UPDATES, s.message(MessageId("m1")).first()?.tray)
            val book = s.loadBook().orEmpty().single()
            assertEquals("alice@example.com", book.pattern)
            assertEquals(TrayChoice.IMPORTANT, book.tray)
        }
    }

    @Test
    fun `messages list by folder, tab and thread, and flag changes show`() = withStore { s ->
        s.replaceFolders(account, listOf(inbox, sent))
        s.upsertMessages(
            listOf(
                record("m1", inbox, alice, "Plans", 30, conversation = "c1", tab = InboxTab.FOCUSED),
                record("s1", sent, Address("me@example.com"), "Re: Plans", 20, conversation = "c1", to = listOf(alice)),
                record("m2", inbox, alice, "Re: Plans", 10, conversation = "c1", tab = InboxTab.FOCUSED),
                record("m3", inbox, bob, "Offer", 5, conversation = "c2", tab = InboxTab.OTHER),
            ),
        )
        val focused = s.conversations(ConversationQuery(MailboxSelector.Unified(), tab = InboxTab.FOCUSED), 10).first()
        assertEquals(listOf(ConversationId("c1")), focused.map { it.id })
        assertEquals(3, focused.single().messageCount)
        assertEquals(MessageId("m2"), focused.single().latest.id)
        assertEquals(
            listOf("c2"),
            s.conversations(ConversationQuery(MailboxSelector.Unified(), tab = InboxTab.OTHER), 10).first().map { it.id.value },
        )
        assertEquals(
            listOf("c1"),
            s.conversations(ConversationQuery(MailboxSelector.InFolder(sent.id)), 10).first().map { it.id.value },
        )
        assertEquals(listOf("m1", "s1", "m2"), s.conversationMessages(ConversationId("c1")).first().map { it.id.value })

        assertEquals(3, s.unreadCount(MailboxSelector.Unified()).first())
        s.updateMessages(listOf(MessageId("m3"))) { it.copy(flags = it.flags.copy(seen = true, flagged = true)) }
        assertEquals(2, s.unreadCount(MailboxSelector.Unified()).first())
        assertEquals(listOf("c2"), s.conversations(ConversationQuery(MailboxSelector.Flagged), 10).first().map { it.id.value })
    }

    @Test
    fun `bodies and attachments are kept as blobs and read back`() = withStore { s ->
        s.replaceFolders(account, listOf(inbox))
        s.upsertMessages(listOf(record("m1", inbox, alice, "Big", 5, attachments = true)))
        val big = "<p>" + "word ".repeat(40_000) + "</p>"
        val attachment = Attachment(AttachmentId("m1:2"), MessageId("m1"), "2", "report.pdf", "application/pdf", 1234)
        s.putBody(MessageBody(MessageId("m1"), html = big, plain = "short", references = listOf("<a@x>"), attachments = listOf(attachment)))

        val blobFiles = { Files.walk(dir.resolve("blobs")).use { w -> w.filter { it.isRegularFile() && !it.startsWith(dir.resolve("blobs/tmp")) }.count() } }
        assertEquals(1L, blobFiles())
        val body = assertNotNull(s.body(MessageId("m1")).first())
        assertEquals(big, body.html)
        assertEquals("short", body.plain)
        assertEquals(listOf("<a@x>"), body.references)
        assertEquals(listOf(attachment), body.attachments)

        // A smaller body replaces the blob, and the blob nothing points at any more goes.
        s.putBody(MessageBody(MessageId("m1"), html = "<p>small</p>", plain = null))
        assertEquals("<p>small</p>", s.body(MessageId("m1")).first()?.html)
        assertEquals(0L, blobFiles())
        s.removeMessages(listOf(MessageId("m1")))
        assertNull(s.body(MessageId("m1")).first())
    }

    @Test
    fun `full-text search follows the query syntax`() = withStore { s ->
        s.replaceFolders(account, listOf(inbox))
        s.upsertMessages(
            listOf(
                record("a1", inbox, alice, "Invoice March", 50, attachments = true),
                record("b1", inbox, bob, "Lunch plans", 40, seen = true),
                record("b2", inbox, bob, "Quarterly numbers", 30),
            ),
        )
        s.putBody(MessageBody(MessageId("b2"), html = null, plain = "la factura está pendiente"))

        fun ids(q: String) = runBlocking { s.search(SearchQuery(q)).map { it.message.id.value }.sorted() }
        assertEquals(listOf("a1"), ids("from:alice"))
        assertEquals(listOf("b1", "b2"), ids("de:bob"))
        assertEquals(listOf("a1"), ids("tiene:adjunto"))
        assertEquals(listOf("b2"), ids("factura"))
        assertEquals(listOf("a1", "b2"), ids("es:noleido"))
        assertEquals(listOf("b2"), ids("de:bob -lunch"))
        // A negated field term leaves that sender out, and looks in that field only.
        assertEquals(listOf("a1"), ids("-from:bob"))
        assertEquals(listOf("a1", "b1", "b2"), ids("-from:factura"))
        assertEquals(emptyList(), ids("dinosaur"))
    }

    @Test
    fun `contact autocomplete comes from stored correspondents`() = withStore { s ->
        s.replaceFolders(account, listOf(inbox, sent))
        val emile = Address("emile@example.net", "Émile Zola")
        s.upsertMessages(
            listOf(
                record("s1", sent, Address("me@example.com"), "Hi", 20, to = listOf(emile)),
                record("m1", inbox, bob, "Hello", 10),
            ),
        )
        assertEquals(listOf(emile), s.suggestPeople("emi"))
        assertEquals(listOf(emile), s.suggestPeople("zol"))
        assertEquals(listOf(bob), s.suggestPeople("Bo"))
        assertTrue(s.isKnownCorrespondent("Emile@example.net"))
        assertFalse(s.isKnownCorrespondent("bob@example.org"))
    }

    @Test
    fun `the operation journal survives a reopen`() {
        val created = now.minusSeconds(60)
        withStore { s ->
            s.put(StoredOperation(OperationId("op1"), account, "move", "{}", "pending", createdAt = created))
            s.put(StoredOperation(OperationId("op2"), account, "flag", "{}", "pending", createdAt = now))
            s.update(OperationId("op1"), "failed", 3, "timeout", now)
        }
        withStore { s ->
            val all = s.list(null)
            assertEquals(listOf("op1", "op2"), all.map { it.id.value })
            assertEquals(StoredOperation(OperationId("op1"), account, "move", "{}", "failed", 3, "timeout", created, now), all[0])
            assertEquals(listOf("op2"), s.list("pending").map { it.id.value })
            s.remove(OperationId("op2"))
            assertEquals(listOf("op1"), s.list(null).map { it.id.value })
        }
    }
}
