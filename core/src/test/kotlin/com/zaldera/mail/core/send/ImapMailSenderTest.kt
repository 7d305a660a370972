package com.zaldera.mail.core.send

import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.sync.MailRig
import com.zaldera.mail.core.sync.MailRig.Companion.eventually
import com.zaldera.mail.core.sync.rig
import jakarta.mail.Flags
import java.time.ZoneId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first

class ImapMailSenderTest {

    private fun MailRig.bobReceived(subject: String) =
        mail.managers.imapHostManager.getInbox(bob).messages.any { it.mimeMessage.subject == subject }

    private suspend fun MailRig.newDraft(subject: String): Draft =
        sender.prepare(ComposeMode.NEW, null, accountId)
            .copy(to = listOf(Address(MailRig.BOB)), subject = subject, bodyHtml = "<p>$subject</p>")

    private suspend fun MailRig.ready() {
        sync.start()
        awaitIdle()
        sender.awaitLoaded()
    }

    @Test
    fun `a draft is saved locally and uploaded to Drafts, made on a server that has none`() = rig {
        ready()
        sender.saveDraft(newDraft("Half written"))
        assertTrue(stored(FolderRole.DRAFTS).any { it.subject == "Half written" })
        eventually("the draft on the server") {
            folder("Drafts").messages.any { it.mimeMessage.subject == "Half written" && it.isSet(Flags.Flag.DRAFT) }
        }
    }

    @Test
    fun `a reply goes out over SMTP, is kept in Sent and marks the original answered`() = rig {
        createFolder("Sent")
        deliver(MailRig.BOB, "Question", "Can you check the numbers?")
        ready()
        val original = stored(FolderRole.INBOX).single()

        val reply = sender.prepare(ComposeMode.REPLY, original.id, null)
        assertEquals(listOf(MailRig.BOB), reply.to.map { it.email })
        sender.send(reply.copy(bodyHtml = "<p>Checked.</p>"))

        eventually("bob receiving the reply") { bobReceived("Re: Question") }
        eventually("the copy in Sent") { folder("Sent").messages.any { it.mimeMessage.subject == "Re: Question" } }
        eventually("the original answered") { folder("INBOX").messages.single().isSet(Flags.Flag.ANSWERED) }
    }

    @Test
    fun `a send is undone inside its window`() = rig {
        ready()
        val item = sender.send(newDraft("Oops"), clock.instant().plusSeconds(3))
        assertTrue(sender.cancel(item.draftId))
        // A send due after the undone one: once it has arrived, the undone one would have too.
        sender.send(newDraft("Next"), clock.instant().plusSeconds(4))
        eventually("the next send") { bobReceived("Next") }
        assertTrue(!bobReceived("Oops"))
        assertNotNull(sender.draft(item.draftId).first())
    }

    @Test
    fun `send later goes out at its time, not before`() = rig {
        createFolder("Drafts")
        ready()
        val at = clock.instant().plusSeconds(4)
        sender.schedule(newDraft("Later"), at, ZoneId.of("UTC"))
        eventually("the scheduled copy in Drafts") {
            folder("Drafts").messages.any { it.mimeMessage.getHeader(ImapMailSender.SEND_AT) != null }
        }
        eventually("bob receiving it") { bobReceived("Later") }
        val got = mail.managers.imapHostManager.getInbox(bob).messages.single { it.mimeMessage.subject == "Later" }
        assertTrue(!got.receivedDate.toInstant().isBefore(at))

        // Sent now, a message scheduled for later no longer waits for its time.
        val early = sender.schedule(newDraft("Early"), clock.instant().plusSeconds(3600), ZoneId.of("UTC"))
        sender.sendScheduledNow(early)
        eventually("bob receiving it now") { bobReceived("Early") }
    }
}
