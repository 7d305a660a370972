package com.zaldera.mail.core.pro

import com.zaldera.mail.core.api.Template
import com.zaldera.mail.core.api.UnsubscribeMethod
import com.zaldera.mail.core.api.UnsubscribeOutcome
import com.zaldera.mail.core.fake.FakeSettings
import com.zaldera.mail.core.fake.MemoryListHeaderStore
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.pro.newsletters.ImapNewsletterService
import com.zaldera.mail.core.sync.MailRig
import com.zaldera.mail.core.sync.MailRig.Companion.eventually
import com.zaldera.mail.core.sync.rig
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ProServicesTest {

    private suspend fun MailRig.ready() {
        sync.start()
        awaitIdle()
    }

    @Test
    fun `a template is kept in the Templates folder and read back`() = rig {
        ready()
        val templates = ImapTemplateService(accounts, store, sync, dir.resolve("pro/templates.json").toFile(), clock)
        templates.setHomeAccount(accountId)
        templates.save(Template(id = "", name = "Thanks", subject = "Thank you", bodyHtml = "<p>Thanks!</p>"))
        assertTrue(folder("Templates").messages.single().mimeMessage.getHeader("X-1B-Template-Name") != null)

        dir.resolve("pro/templates.json").toFile().delete()
        val fresh = ImapTemplateService(accounts, store, sync, dir.resolve("pro/templates.json").toFile(), clock)
        fresh.setHomeAccount(accountId)
        fresh.refresh()
        assertEquals(listOf("Thanks"), fresh.templates.value.map { it.name })
    }

    @Test
    fun `a snoozed thread waits in Snoozed and comes back when due`() = rig {
        deliver(MailRig.BOB, "Tomorrow", "Remind me about this")
        ready()
        val snooze = ImapSnoozeService(accounts, store, store, sync, dir.resolve("pro/snooze.json").toFile(), clock)
        val conversation = stored(FolderRole.INBOX).single().conversationId

        snooze.snooze(conversation, clock.instant().plusSeconds(2))
        assertEquals(1, folder("Snoozed").nonDeletedMessages.size)
        assertTrue(folder("INBOX").nonDeletedMessages.isEmpty())
        assertEquals(0, snooze.wakeDue())

        eventually("the snooze coming due") { snooze.wakeDue() == 1 }
        assertEquals(1, folder("INBOX").nonDeletedMessages.size)
        assertTrue(folder("Snoozed").nonDeletedMessages.isEmpty())
    }

    @Test
    fun `newsletters are found and a mailto unsubscribe sends its mail`() = rig {
        val leave = mail.setUser("leave@shop.test", "leave", "x")
        deliver(
            "news@shop.test", "Weekly deals", "50% off",
            mapOf("List-Id" to "Deals <deals.shop.test>", "List-Unsubscribe" to "<mailto:leave@shop.test?subject=stop>"),
        )
        ready()
        val newsletters = ImapNewsletterService(
            data = store,
            headers = MemoryListHeaderStore(store),
            imap = sync,
            ops = sender,
            queue = queue,
            hasUnsubLink = classifier,
            settings = FakeSettings(),
            manual = dir.resolve("pro/subscriptions.json").toFile(),
            clock = clock,
        )
        newsletters.refresh()
        val sub = newsletters.subscriptions.value.single()
        assertEquals(UnsubscribeMethod.EMAIL, sub.method)

        val result = newsletters.unsubscribe(listOf(sub.key), moveMail = false, junkIfStillSending = false)
        assertEquals(UnsubscribeOutcome.Result.DONE_EMAIL, result.outcomes.single().result)
        eventually("the unsubscribe mail") {
            mail.managers.imapHostManager.getInbox(leave).messages.any { it.mimeMessage.subject == "stop" }
        }
        assertTrue(newsletters.subscriptions.value.single().unsubscribed)
    }
}
