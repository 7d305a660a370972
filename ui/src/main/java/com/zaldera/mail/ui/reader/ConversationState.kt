package com.zaldera.mail.ui.reader

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateMapOf
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary

/**
 * Estado do leitor conversa-primeiro: quais mensagens estão expandidas e os
 * toggles POR MENSAGEM (citações abertas, imagens remotas, faixa de privacidade).
 *
 * Na primeira carga, a mais RECENTE e as NÃO-LIDAS vêm abertas; as demais, fechadas.
 */
@Stable
class ConversationState(
    @Suppress("unused") private val services: MailServices,
) {
    /** messageId → expandida agora? (fonte de verdade da UI). */
    val expanded = mutableStateMapOf<MessageId, Boolean>()

    /** Blocos colapsáveis (por mensagem) que o usuário abriu sob demanda. */
    val quoteOpen = mutableStateMapOf<MessageId, Boolean>()
    val showImages = mutableStateMapOf<MessageId, Boolean>()

    /** Mensagens cujo faixa "imagens/rastreadores bloqueados" foi dispensada. */
    val privacyDismissed = mutableStateMapOf<MessageId, Boolean>()

    private var initialized = false

    fun isExpanded(id: MessageId): Boolean = expanded[id] == true

    /** Primeira carga: mais recente + não-lidas vêm abertas. */
    fun initialize(messages: List<MessageSummary>) {
        // Runs once per instance. An empty list does not mark it initialized, so a later non-empty
        // load still opens messages.
        if (initialized || messages.isEmpty()) return
        initialized = true

        val latest = messages.maxByOrNull { it.date } ?: return
        expanded[latest.id] = true

        messages.filter { !it.flags.seen }.forEach { expanded[it.id] = true }
    }

    /** Novas mensagens chegaram: abre só as NOVAS, sem re-expandir o resto. */
    fun onNewMessages(previous: List<MessageSummary>, now: List<MessageSummary>) {
        // Without a previous list there is nothing to compare against, so this falls back to the
        // first-load rules.
        if (!initialized || previous.isEmpty()) {
            initialize(now)
            return
        }
        val known = previous.map { it.id }.toSet()
        // Messages already seen keep their current state, including ones the user collapsed.
        now.filter { it.id !in known }.forEach { expanded[it.id] = true }
    }

    fun toggle(id: MessageId) {
        expanded[id] = !isExpanded(id)
    }

    fun expandAll(messages: List<MessageSummary>) {
        // Works as a toggle: if every message is open, all collapse; otherwise all open.
        val allOpen = messages.all { isExpanded(it.id) }
        messages.forEach { expanded[it.id] = !allOpen }
    }

    /** Remote é permitido se o usuário destravou esta msg OU o remetente está na allowlist. */
    fun allowRemote(m: MessageSummary, trusted: Set<String>): Boolean =
        showImages[m.id] == true || isTrusted(m.from.email, trusted)

    companion object {
        /** Confiável se o endereço ou o "@domínio" do remetente está na allowlist (sem caixa). */
        fun isTrusted(email: String, trusted: Set<String>): Boolean {
            val e = email.lowercase()
            val domain = "@" + e.substringAfter('@')
            return trusted.any { it.lowercase().let { s -> s == e || s == domain } }
        }

        /** Ordem da conversa: newestFirst ⇒ mais recente primeiro; senão, mais antiga primeiro. */
        fun ordered(messages: List<MessageSummary>, newestFirst: Boolean): List<MessageSummary> =
            if (newestFirst) messages.sortedByDescending { it.date }
            else messages.sortedBy { it.date }

        // Counts distinct from, to and cc addresses, ignoring case.
        fun participants(messages: List<MessageSummary>): Int =
            messages.flatMap { listOf(it.from) + it.to + it.cc }
                .map { it.email.lowercase() }.distinct().size
    }
}
