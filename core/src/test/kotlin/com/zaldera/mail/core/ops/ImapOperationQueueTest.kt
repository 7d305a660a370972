package com.zaldera.mail.core.ops

import com.zaldera.mail.core.api.MailOperation
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.sync.MailRig
import com.zaldera.mail.core.sync.MailRig.Companion.eventually
import com.zaldera.mail.core.sync.rig
import jakarta.mail.Flags
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class ImapOperationQueueTest {

    private fun MailRig.onServer(folder: String, subject: String) =
        folder(folder).messages.firstOrNull { it.mimeMessage.subject == subject }

    @Test
    fun `mail actions reach the server`() = rig {
        listOf("Projects", "Archive", "Trash", "Junk").forEach { createFolder(it) }
        listOf("read", "unread", "flag", "move", "archive", "delete", "junk").forEach { deliver(MailRig.BOB, it, "body of $it") }
        sync.start()
        awaitIdle()
        val m = stored(FolderRole.INBOX).associateBy { it.subject }
        val projects = store.folders(accountId).first().single { it.serverId == "Projects" }

        queue.enqueue(MailOperation.SetSeen(listOf(m.getValue("read").id, m.getValue("unread").id), true))
        queue.enqueue(MailOperation.SetSeen(listOf(m.getValue("unread").id), false))
        queue.enqueue(MailOperation.SetFlagged(listOf(m.getValue("flag").id), true))
        queue.enqueue(MailOperation.Move(listOf(m.getValue("move").id), projects.id))
        queue.enqueue(MailOperation.Archive(listOf(m.getValue("archive").id)))
        queue.enqueue(MailOperation.Delete(listOf(m.getValue("delete").id)))
        queue.enqueue(MailOperation.SetJunk(listOf(m.getValue("junk").id), true))

        eventually("the actions on the server") {
            onServer("INBOX", "read")?.isSet(Flags.Flag.SEEN) == true &&
                onServer("INBOX", "unread")?.isSet(Flags.Flag.SEEN) == false &&
                onServer("INBOX", "flag")?.isSet(Flags.Flag.FLAGGED) == true &&
                onServer("Projects", "move") != null && onServer("Archive", "archive") != null &&
                onServer("Trash", "delete") != null && onServer("Junk", "junk") != null
        }
        assertEquals(setOf("read", "unread", "flag"), folder("INBOX").nonDeletedMessages.map { it.mimeMessage.subject }.toSet())
        assertTrue(onServer("Junk", "junk")!!.flags.contains("\$Junk"))
    }

    @Test
    fun `an action is undone inside the undo window`() = rig {
        createFolder("Archive")
        deliver(MailRig.BOB, "Keep me", "in the inbox")
        sync.start()
        awaitIdle()
        val msg = stored(FolderRole.INBOX).single()

        val id = queue.enqueue(MailOperation.Archive(listOf(msg.id)))
        assertEquals(id, queue.lastUndoable.value?.id)
        assertTrue(stored(FolderRole.INBOX).isEmpty())
        eventually("the message archived on the server") { queue.pending.value.isEmpty() && folder("Archive").nonDeletedMessages.size == 1 }
        // An inbox sync reads its local UIDs, then waits for a work connection while the undo
        // moves the message back under a new UID and the queue records that UID on the row.
        val release = CountDownLatch(1)
        repeat(config.workConnections) {
            val busy = CountDownLatch(1)
            thread { runBlocking { sync.onWork(accountId) { busy.countDown(); release.await() } } }
            busy.await()
        }
        sync.requestFolderSync(msg.folderId)
        delay(300)
        assertTrue(queue.undo(id))

        eventually("the message back in the inbox") {
            queue.pending.value.isEmpty() && stored(FolderRole.INBOX).singleOrNull()?.uid != null &&
                folder("INBOX").nonDeletedMessages.size == 1 && folder("Archive").nonDeletedMessages.isEmpty()
        }
        release.countDown()
        sync.syncFolder(msg.folderId)
        assertEquals(1, stored(FolderRole.INBOX).size)
    }

    @Test
    fun `a queued action survives a restart through the journal`() = rig {
        deliver(MailRig.BOB, "Important", "flag me")
        sync.start()
        awaitIdle()
        val msg = stored(FolderRole.INBOX).single()
        // With the sync stopped the action cannot reach the server and stays queued.
        sync.stop()
        queue.enqueue(MailOperation.SetFlagged(listOf(msg.id), true))
        eventually("the journal entry") { journal.list().size == 1 }
        queue.close()

        sync.start()
        awaitIdle()
        val restarted = queue()
        restarted.awaitLoaded()
        eventually("the flag on the server") { folder("INBOX").messages.single().isSet(Flags.Flag.FLAGGED) }
        eventually("the journal emptied") { journal.list().isEmpty() }
        restarted.close()
    }
}
