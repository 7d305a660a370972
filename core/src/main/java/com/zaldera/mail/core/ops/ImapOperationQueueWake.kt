package com.zaldera.mail.core.ops

import kotlinx.coroutines.channels.Channel

/** Runs the queue's worker for the given account on the given signal channel. */
internal suspend fun ImapOperationQueue.wakeWorker(accountId: String, ch: Channel<Unit>) = worker(accountId, ch)
