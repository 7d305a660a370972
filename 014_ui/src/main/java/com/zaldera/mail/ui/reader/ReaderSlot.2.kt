package com.zaldera.mail.ui.reader

import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.render.LinkCleaner
import com.zaldera.mail.ui.compose.ComposeState
import com.zaldera.mail.ui.main.ComposeRequest
import com.zaldera.mail.ui.main.ReadingPaneHost

import java.net.URI
import kotlin.text.Charsets
import kotlin.text.Regex

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private fun hostOf(url: String): String = runCatching { URI(url).host }.getOrNull() ?: url

private fun cleanLink(services: MailServices, url: String): String =
    if (services.settings.values.value.stripTrackers) LinkCleaner.clean(url) else url

private fun openLink(url: String, host: ReadingPaneHost, scope: kotlinx.coroutines.CoroutineScope) {
    // Lowercasing only matches the scheme; the original URL is passed on.
    val lower = url.lowercase()
    if (lower.startsWith("mailto:")) {
        // The query (such as subject) is dropped before decoding, so an encoded '?' inside the
        // address is not split.
        val addr = url.substringAfter(':').substringBefore('?')
        val to = ComposeState.parseRecipients(java.net.URLDecoder.decode(addr, Charsets.UTF_8)).addresses
        host.openCompose(ComposeRequest(ComposeMode.NEW, null, to = to))
    } else if (lower.startsWith("http://") || lower.startsWith("https://")) {
        scope.launch { SystemActions.browse(url) }
    }
}

/** Picks the unsubscribe target from a `List-Unsubscribe` header value
 *  (angle-bracketed, comma-separated): prefer an https URL, fall back to mailto. */
fun unsubscribeTarget(header: String): String? {
    val items = Regex("<([^>]+)>").findAll(header).map { it.groupValues[1] }.toList()
    // An https target wins even when a mailto is listed first; plain http targets are never
    // chosen, and no bracketed item yields null.
    return items.firstOrNull { it.startsWith("https://", true) }
        ?: items.firstOrNull { it.startsWith("mailto:", true) }
}

/** Sends an unsubscribe email to a `mailto:addr?subject=…` target. */
private suspend fun sendUnsubscribe(services: MailServices, m: MessageSummary, mailto: String) {
    val addr = mailto.removePrefix("mailto:").substringBefore('?')
    val subject = Regex("[?&]subject=([^&]*)").find(mailto)?.groupValues?.get(1)
        ?.let { java.net.URLDecoder.decode(it, Charsets.UTF_8) } ?: "unsubscribe"
    val base = services.sender.prepare(ComposeMode.NEW, null, m.accountId)
    services.sender.send(base.copy(to = listOf(Address(addr)), subject = subject, body = "<p>unsubscribe</p>"))
}

// ── Compose ──────────────────────────────────────────────────────────────────

/** Builds the draft for a compose request: replies and forwards target the given message
 *  or the newest one in the conversation; new mails use the conversation's account. */
private suspend fun prepareDraft(
    services: MailServices,
    request: ComposeRequest,
    host: ReadingPaneHost,
): Draft {
    val conv = request.source ?: host.conversationId
    return if (request.mode == ComposeMode.NEW || (conv == null && request.message == null)) {
        // The account is taken from the last listed message; with no conversation or no messages
        // it stays null.
        val accountId = conv?.let { services.store.conversationMessages(it).first().lastOrNull()?.accountId }
        val d = services.sender.prepare(ComposeMode.NEW, null, accountId)
        // The prepared recipients are kept unless the request supplies some.
        d.copy(to = request.to.ifEmpty { d.to })
    } else {
        // The conv!! is reached only when request.message is null, and then the check above
        // guarantees conv is non-null; replies go to the message with the latest date.
        val target = request.message ?: services.store.conversationMessages(conv!!).first().maxByOrNull { it.date }?.id
        services.sender.prepare(request.mode, target)
    }
}
