/*
 * Pools IMAP sessions for one account across one control slot, one idle slot and a fixed set of
 * work slots. Each slot holds at most one session. The session is opened on first use from a store
 * that is created once under a lock, and it is reused while it stays open. A block runs on its
 * slot under that slot's mutex, on the io dispatcher. A connection failure drops the session and,
 * if allowed, retries once on a fresh one, while invalidate closes every slot and forgets the
 * store.
 */
package com.zaldera.mail.core.sync

import com.fsck.k9.mail.store.imap.ImapSession
import com.fsck.k9.mail.store.imap.ImapStore
import com.zaldera.mail.core.model.AccountId
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

internal class ImapConnections(
    val accountId: AccountId,
    private val io: CoroutineDispatcher,
    workConnections: Int,
    private val disabledCapabilities: Set<String> = emptySet(),
    private val storeFactory: suspend () -> ImapStore,
) {
    private val storeLock = Mutex()
    @Volatile
    private var store: ImapStore? = null

    private val control = Slot("control")
    private val idleSlot = Slot("idle")
    /**
     * A zero or negative workConnections still yields one worker; for example, 0 gives a single
     * "work1" slot.
     */
    private val workers = List(workConnections.coerceAtLeast(1)) { Slot("work${it + 1}") }
    private val workPermits = Semaphore(workers.size)

    @Volatile
    var capabilities: Set<String> = emptySet()
        private set

    /**
     * Counts only successful opens; a session whose open throws is not counted.
     */
    val opened = AtomicInteger()

    val openSessions: Int
        get() = (workers + control + idleSlot).count { it.session?.isOpen() == true }

    suspend fun <T> control(retry: Boolean = true, block: (ImapSession) -> T): T =
        control.use(retry, block)

    /** Runs on the first free work connection (or the first one if all are busy), bounded to the pool size. */
    suspend fun <T> work(retry: Boolean = true, block: (ImapSession) -> T): T =
        workPermits.withPermit {
            (workers.firstOrNull { !it.mutex.isLocked } ?: workers.first()).use(retry, block)
        }

    /**
     * Idle blocks are never retried after a connection failure.
     */
    suspend fun <T> idle(block: (ImapSession) -> T): T = idleSlot.use(retry = false, block)

    fun interruptIdle() {
        idleSlot.session?.interruptIdle()
    }

    fun invalidate() {
        closeAll()
        store = null
    }

    fun closeAll() = (workers + control + idleSlot).forEach { it.drop() }

    /**
     * The volatile read skips the lock once a store exists, and the second check stops concurrent
     * callers from each invoking storeFactory.
     */
    private suspend fun store(): ImapStore = store ?: storeLock.withLock {
        store ?: storeFactory().also { store = it }
    }

    private inner class Slot(val label: String) {
        val mutex = Mutex()

        @Volatile
        var session: ImapSession? = null

        fun drop() {
            session?.close()
            session = null
        }

        suspend fun <T> use(retry: Boolean, block: (ImapSession) -> T): T =
            mutex.withLock {
                val st = store()
                withContext(io) {
                    val existing = session?.takeIf { it.isOpen() }
                    val s = existing ?: open(st)
                    try {
                        block(s)
                    } catch (e: Exception) {
                        // Errors that are not connection problems, on a session that is still
                        // open, keep that session for reuse.
                        if (!s.isOpen() || MailErrors.isConnectionProblem(e)) {
                            drop()
                            // Retries only a reused session, so a freshly opened one that fails is
                            // not reopened; a failure on the retry propagates.
                            if (existing != null && retry && MailErrors.isConnectionProblem(e)) {
                                return@withContext block(open(st))
                            }
                        }
                        throw e
                    }
                }
            }

        fun open(st: ImapStore): ImapSession {
            // A session whose open throws is closed here and never stored in the slot.
            session?.close()
            val s = ImapSession(st, "${accountId}/$label", disabledCapabilities)
            try {
                s.open()
            } catch (e: Exception) {
                s.close()
                throw e
            }
            opened.incrementAndGet()
            // Holds the capabilities of whichever slot opened most recently.
            capabilities = s.capabilities
            session = s
            return s
        }
    }
}
