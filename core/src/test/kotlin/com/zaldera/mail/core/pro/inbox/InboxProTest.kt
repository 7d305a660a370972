package com.zaldera.mail.core.pro.inbox

import com.zaldera.mail.core.api.FollowUpPlan
import com.zaldera.mail.core.api.TrayChoice
import com.zaldera.mail.core.classify.ScreeningConfig
import com.zaldera.mail.core.fake.FakeCorrespondentLookup
import com.zaldera.mail.core.fake.FakeSettings
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.Pile
import com.zaldera.mail.core.model.ScreenMark
import com.zaldera.mail.core.sync.MailRig
import com.zaldera.mail.core.sync.MailRig.Companion.eventually
import com.zaldera.mail.core.sync.rig
import jakarta.mail.Flags
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first

/** The Inbox Pro services as services (the ui gates them); the entitlement predicate denies, as ProGate does by default. */
class InboxProTest {

    private fun MailRig.runtime() = InboxProRuntime(
        classifier = classifier,
        accounts = accounts,
        threads = store,
        writer = store,
        endpoints = FakeCorrespondentLookup(store),
        messages = store,
        sync = sync,
        settings = FakeSettings(),
        queue = queue,
        homeAccountId = { accountId },
        actorDeviceId = device.id,
        clock = clock,
        isPro = { false },
    )

    @Test
    fun `the sender book is kept in the state folder on the server`() = rig {
        sync.start()
        awaitIdle()
        val senders = runtime().senders
        senders.setTray("deals@shop.test", TrayChoice.UPDATES)
        senders.syncNow()
        val state = folder("1B Mail").messages.single().mimeMessage
        assertEquals("senders-v1", state.getHeader(StateFolder.HEADER)?.first())
        assertTrue(senders.syncStatus.value.error == null && senders.syncStatus.value.lastSync != null)
    }

    @Test
    fun `a new sender is held by the screener and screened out to its folder`() = rig {
        sync.start()
        awaitIdle()
        val pro = runtime()
        classifier.setScreening(ScreeningConfig(since = 0, ownAddresses = setOf(MailRig.ALICE)))
        deliver("stranger@elsewhere.test", "Hello there", "We have never met")
        sync.syncNow(accountId)
        assertEquals(ScreenMark.HELD, stored(FolderRole.INBOX).single().screen)

        coroutineScope {
            pro.screener.start(this)
            eventually("the stranger waiting") { pro.screener.waiting.value.any { it.email == "stranger@elsewhere.test" } }
            pro.screener.reject(pro.screener.waiting.value.single())
            pro.screener.stop()
        }
        eventually("the mail in Screened Out") {
            folder("Screened Out").nonDeletedMessages.size == 1 && folder("INBOX").nonDeletedMessages.isEmpty()
        }
    }

    @Test
    fun `a follow-up marks the sent message on the server`() = rig {
        val sentFolder = createFolder("Sent")
        val sent = MimeMessage(Session.getInstance(Properties())).apply {
            setFrom(InternetAddress(MailRig.ALICE))
            setRecipients(jakarta.mail.Message.RecipientType.TO, MailRig.BOB)
            subject = "Proposal"
            setText("Waiting for your answer")
            saveChanges()
        }
        sentFolder.appendMessage(sent, Flags(Flags.Flag.SEEN), java.util.Date())
        sync.start()
        awaitIdle()
        val followUps = runtime().followUps

        followUps.set(stored(FolderRole.SENT).single().id, FollowUpPlan(days = 3))
        eventually("the follow-up keyword") {
            folder("Sent").messages.single().flags.userFlags.contains(ImapFollowUpService.FOLLOW)
        }
        assertEquals("Proposal", followUps.items.value.single().sent.subject)
    }

    @Test
    fun `a conversation put in Reply later is in that pile until taken out`() = rig {
        deliver(MailRig.BOB, "Question", "Can you answer this week?")
        sync.start()
        awaitIdle()
        val piles = runtime().piles
        val conversation = stored(FolderRole.INBOX).single().conversationId
        val replyLater = ConversationQuery(MailboxSelector.Unified(FolderRole.INBOX), pile = Pile.REPLY_LATER)
        suspend fun onServer() = folder("INBOX").messages.single().flags.userFlags.contains(Pile.REPLY_LATER.keyword)

        piles.put(conversation, Pile.REPLY_LATER)
        eventually("the pile keyword on the server") { onServer() }
        assertEquals(listOf(conversation), store.conversations(replyLater, 10).first().map { it.id })

        piles.remove(conversation)
        eventually("the pile keyword gone from the server") { !onServer() }
        assertTrue(store.conversations(replyLater, 10).first().isEmpty())
    }
}
