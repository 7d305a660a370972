package com.zaldera.mail.core.ops

import kotlinx.coroutines.channels.Channel

/** Suspends until the signal channel delivers an element. */
internal suspend fun awaitSignal(signal: Channel<Unit>) = signal.receive()
