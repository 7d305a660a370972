package com.zaldera.mail.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf

import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull

/** The [AppCommands] bus for the UI below; null where none is provided. */
val LocalAppCommands = staticCompositionLocalOf<AppCommands?> { null }

/**
 * Consumes [AppCommands]: handles the commands pending from [AppCommands.attach], then `[collect]`s
 * every command emitted after. The [AppCommands.attach] is paired with [AppCommands.detach] (in
 * `finally`, so it runs however the effect ends). Does nothing when no bus is provided.
 */
@Composable
fun AppCommandsEffect(state: MainState, services: MailServices) {
    val bus = LocalAppCommands.current ?: return
    // Keyed on the bus, so a new bus cancels this effect, and the finally block detaches the old
    // bus before the new one attaches.
    LaunchedEffect(bus) {
        try {
            // Commands queued before this consumer attached are handled first, in order, before
            // live collection starts, so none issued earlier are lost.
            for (pending in bus.attach()) handle(pending, state, services)
            bus.commands.collect { command -> handle(command, state, services) }
        } finally {
            bus.detach()
        }
    }
}

/** Dispatch one [command] — each arm resolves the message, opens the compose window, etc. */
private suspend fun handle(command: AppCommand, state: MainState, services: MailServices) {
    // Keeps only the address part of "Name <address>" entries.
    fun addr(emails: List<String>): List<Address> =
        emails.map { Address(it.substringAfter('<').substringBefore('>').trim()) }

    when (command) {
        is AppCommand.OpenMessage -> {
            // An unknown message id drops the command without changing any state.
            val summary = services.store.message(command.messageId).firstOrNull() ?: return
            // A missing folder counts as not Inbox, so the message's own folder is opened.
            val folder = services.store.folder(summary.folderId).first()
            val isInbox = folder?.role == FolderRole.INBOX
            val selector =
                if (isInbox) MailboxSelector.Unified(FolderRole.INBOX)
                else MailboxSelector.InFolder(summary.folderId)
            state.settingsSection = null
            state.open(selector)
            // With Focused Inbox on, switch to the message's tab before selecting it.
            if (isInbox && services.settings.values.value.focusedInbox) {
                // A message with no tab leaves the current tab unchanged.
                summary.tab?.let { state.tab = it }
            }
            state.selected = summary.conversationId
            // Bump so the list scrolls to the selection.
            state.scrollToSelection++
        }
        is AppCommand.Compose -> {
            val prefill = command.prefill
            // If prepare throws, draft stays null and compose opens with only the prefill and its
            // To addresses.
            val base = runCatching { services.sender.prepare(ComposeMode.NEW, null) }.getOrNull()
            // Recipients replace the base ones; subject and inReplyTo fall back to the base draft
            // when the prefill leaves them null.
            val draft =
                base?.copy(
                    to = addr(prefill.to),
                    cc = addr(prefill.cc),
                    bcc = addr(prefill.bcc),
                    subject = prefill.subject ?: base.subject,
                    // Prepend the prefilled body as plain text (converted to HTML) ahead of the base
                    // draft's HTML.
                    bodyHtml =
                        prefill.body?.let {
                            services.html.plainToHtml(it) + base.bodyHtml
                        } ?: base.bodyHtml,
                    inReplyTo = prefill.inReplyTo ?: base.inReplyTo,
                )
            state.settingsSection = null
            state.openCompose(
                ComposeRequest(ComposeMode.NEW, null, prefill = prefill, to = addr(prefill.to), draft = draft),
            )
        }
        AppCommand.AddAccount -> state.requestAddAccount()
        AppCommand.ImportThunderbird -> state.requestImport()
        is AppCommand.FixAccounts -> requestFix(state, services, command.accountIds)
    }
}
