package com.zaldera.mail.ui.main

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Commands for the main UI from outside it (launcher, tray, a second instance). Commands sent
 * while no window consumes them wait in order; [attach] hands those over, and later ones arrive
 * through [commands]. Each command reaches one consumer once.
 */
class AppCommands {
    private val queue = Channel<AppCommand>(Channel.UNLIMITED)

    /** Commands sent after [attach]. */
    val commands: Flow<AppCommand> = queue.receiveAsFlow()

    fun send(command: AppCommand) {
        queue.trySend(command)
    }

    /** The commands waiting since the last consumer, oldest first. */
    fun attach(): List<AppCommand> = buildList {
        while (true) add(queue.tryReceive().getOrNull() ?: break)
    }

    /** Called when the consumer goes away; commands sent meanwhile wait for the next [attach]. */
    fun detach() {}
}
