package com.zaldera.mail.core.sync

import com.zaldera.mail.core.api.AccountSyncStatus
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.sync.MailRig.Companion.eventually
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

class ImapMailSyncTest {

    @Test
    fun `a new account syncs its folders, threads and tabs, and later mail arrives`() = rig {
        createFolder("Sent")
        createFolder("Trash")
        deliver(MailRig.BOB, "Plans", "Shall we meet on Friday?", mapOf("Message-ID" to "<m1@localhost>"))
        deliver(MailRig.BOB, "Re: Plans", "Friday works.", mapOf("Message-ID" to "<m2@localhost>", "In-Reply-To" to "<m1@localhost>", "References" to "<m1@localhost>"))
        deliver("deals@shop.test", "Weekly deals", "50% off", mapOf("List-Unsubscribe" to "<mailto:leave@shop.test>", "List-Id" to "Deals <deals.shop.test>", "Precedence" to "bulk"))

        sync.start()
        awaitIdle()

        val roles = store.folders(accountId).first().associate { it.serverId to it.role }
        assertEquals(FolderRole.INBOX, roles["INBOX"])
        assertEquals(FolderRole.SENT, roles["Sent"])
        assertEquals(FolderRole.TRASH, roles["Trash"])
        // Names in other languages and scripts are known too.
        assertEquals(FolderRole.SENT, FolderRoles.byName("Wysłane"))
        assertEquals(FolderRole.ARCHIVE, FolderRoles.byName("アーカイブ"))
        val inbox = stored(FolderRole.INBOX)
        assertEquals(3, inbox.size)
        val plans = inbox.filter { it.subject.endsWith("Plans") }
        assertEquals(1, plans.map { it.conversationId }.distinct().size, "a reply joins its thread")
        assertEquals(InboxTab.FOCUSED, plans.first().tab)
        assertEquals(InboxTab.OTHER, inbox.single { it.subject == "Weekly deals" }.tab)

        deliver("carol@localhost", "Later", "Delivered after the first sync")
        eventually("the later message") { stored(FolderRole.INBOX).any { it.subject == "Later" } }

        deliver("dave@localhost", "Now", "Picked up by sync now")
        sync.syncNow(accountId)
        assertTrue(stored(FolderRole.INBOX).any { it.subject == "Now" })
    }

    @Test
    fun `a body and an attachment are fetched on demand`() = rig {
        val bytes = ByteArray(3000) { (it % 251).toByte() }
        deliver(MailRig.BOB, "Report", "See the attached report.", attachment = "report.bin" to bytes)
        sync.start()
        awaitIdle()
        val msg = stored(FolderRole.INBOX).single()

        val body = sync.loadBody(msg.id)
        assertTrue(body.plain.orEmpty().contains("See the attached report."))
        val att = body.attachments.single()
        assertEquals("report.bin", att.fileName)

        val file = sync.loadAttachment(att.id)
        assertTrue(bytes.contentEquals(file.toFile().readBytes()))
        assertNotNull(store.body(msg.id).first())
    }

    @Test
    fun `a wrong password gives the auth problem status`() = rig(password = "wrong") {
        sync.start()
        withTimeout(20_000) { sync.status.first { it[accountId] == AccountSyncStatus.AuthRequired } }
        assertIs<MailError.Authentication>(sync.authProblems.value[accountId])
    }

    @Test
    fun `a server that is down is retried with backoff until it answers`() = rig(startServer = false) {
        sync.start()
        val down = withTimeout(20_000) { sync.status.first { it[accountId] is AccountSyncStatus.Error } }
        assertIs<MailError.Network>((down[accountId] as AccountSyncStatus.Error).error)
        mail.start()
        awaitIdle()
    }
}
