package com.zaldera.mail.desktop

import com.zaldera.mail.core.api.AccountSyncStatus
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailOperation
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.NewMailNotification
import com.zaldera.mail.core.api.Notifier
import com.zaldera.mail.core.api.SyncEvent
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.pro.inbox.CalmAlerts
import com.zaldera.mail.core.rules.RuleOutcome
import com.zaldera.mail.core.rules.RuleService
import com.zaldera.mail.ui.common.ProGate
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.b1_notify_auth
import com.zaldera.mail.ui.resources.x1_notify_many_text
import com.zaldera.mail.ui.resources.x1_notify_many_title
import com.zaldera.mail.ui.resources.x1_notify_signin_text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString

/**
 * Motor de reglas/notificaciones desktop.
 * Escucha eventos de sync y: enruta el correo bloqueado a Spam, borra el de una
 * conversación ignorada, aplica las reglas avanzadas pro, y lanza notificación de
 * “nuevo correo” o de “cuenta que necesita atención” (agrupadas + clic para arreglar).
 *
 * Las reglas avanzadas solo se aplican si hay motor pro (`advanced` no-nulo); las
 * reglas simples (bloqueados, ignorados) siempre se respetan.
 */
internal class MailRules(
    private val services: MailServices,
    private val notifier: Notifier,
    /** ventana de agrupado de los avisos de autenticación. */
    private val authGroupDelayMs: Long = 2000L,
    /** acción de la notificación de problema → abre las opciones de las cuentas. */
    private val fixAccounts: (List<AccountId>) -> Unit = {},
    /** Motor avanzado (pro). Por defecto el de `services.pro`; `null` sin pro → solo simples. */
    private val advanced: RuleService? = services.pro?.rules,
    /** acción de la notificación per-mail (abre el mensaje). */
    private val openMessage: (MessageId) -> Unit,
) {
    private val jobs = mutableListOf<Job>()
    private var scope: CoroutineScope? = null

    internal val pendingAuth = LinkedHashSet<AccountId>()
    internal val notifiedAuth = HashSet<AccountId>()
    private var authFlush: Job? = null

    /** Empieza a escuchar el estado y los eventos de sync en [scope]. */
    fun start(scope: CoroutineScope) {
        this.scope = scope
        jobs += scope.launch {
            services.sync.status.collect { st ->
                st.values.filterIsInstance<AccountSyncStatus.Error>().forEach { onFailed(it.error) }
            }
        }
        jobs += scope.launch {
            services.sync.events.collect { ev ->
                when (ev) {
                    is SyncEvent.NewMail -> onNewMail(ev)
                    is SyncEvent.Failed -> onFailed(ev.error)
                    else -> Unit
                }
            }
        }
    }

    fun stop() = jobs.forEach { it.cancel() }

    internal suspend fun onNewMail(e: SyncEvent.NewMail) {
        val s = services.settings.values.value

        // Correo bloqueado → Spam.
        val blocked = e.messages.filter { isBlocked(it.from.email, s.blockedSenders) }
        // Conversación ignorada → borrar.
        val ignored = e.messages.filter {
            // A message that is both blocked and in an ignored conversation only goes to Spam and
            // is never also deleted.
            it !in blocked && it.conversationId.value in s.ignoredConversations
        }
        if (blocked.isNotEmpty()) services.operations.enqueue(MailOperation.SetJunk(blocked.map { it.id }, true))
        if (ignored.isNotEmpty()) services.operations.enqueue(MailOperation.Delete(ignored.map { it.id }))

        // Reglas avanzadas (solo pro, solo si quedan mensajes). Un fallo del motor se
        // loguea y no tumba los mensajes de esta tanda.
        val survivors = e.messages - blocked.toSet() - ignored.toSet()
        val proRules = advanced?.takeIf { survivors.isNotEmpty() }
        val out = proRules?.let {
            try {
                it.onNewMail(e.accountId, survivors)
            } catch (ce: CancellationException) {
                // La cancelación no se traga.
                throw ce
            } catch (ex: Exception) {
                // Motor caído = la tanda se entrega sin ninguna regla (ni forzados).
                System.err.println("1B Mail: reglas avanzadas: ${ex.message}")
                // A null here falls through to RuleOutcome.NONE, so every survivor takes the
                // normal notification path.
                null
            }
        } ?: RuleOutcome.NONE
        val forcedList = survivors.filter { it.id in out.forced }
        // A message listed in both forced and silenced counts as forced. Forced messages skip the
        // Calm and Focused filters below.
        val notifPool = survivors.filter { it.id !in out.silenced && it.id !in out.forced }

        // Calm decide la notificación si aplica; si no, el filtro Focused-only. Los
        // forzados se anuncian aparte.
        val eligible = notifPool.filter { m ->
            CalmAlerts.allows(m, s, ProGate::allowed)
                ?: (!s.focusedInbox || m.tab == null || m.tab == InboxTab.FOCUSED)
        }

        // Forced messages are announced even when notifications are turned off.
        val toNotify = ((if (s.notifications) eligible else emptyList()) + forcedList)
            .sortedByDescending { it.date }
        if (toNotify.isEmpty()) return

        val acc = services.accounts.account(e.accountId)
        // Sorting newest first means the notification shows the newest message. With 3 messages,
        // the newest is shown and moreCount is 2.
        val newest = toNotify.first()
        notifier.newMail(
            NewMailNotification(
                accountId = e.accountId,
                accountName = acc?.displayName ?: acc?.email.orEmpty(),
                messageId = newest.id,
                from = newest.from.display,
                // Asunto vacío → guion.
                subject = newest.subject.ifBlank { "—" },
                moreCount = toNotify.size - 1,
            ),
            openMessage,
        )
    }

    internal fun onFailed(error: MailError) {
        if (error !is MailError.Authentication) return
        val id = error.accountId ?: return
        // Errors for accounts that no longer exist are ignored.
        if (services.accounts.account(id) == null) return
        synchronized(pendingAuth) {
            // Nothing here removes ids from notifiedAuth, so while an id stays in it, later auth
            // errors for that account raise no new notification.
            if (id in notifiedAuth) return
            pendingAuth += id
        }
        // Sin scope se vacía al acto; con scope empieza la ventana de agrupado (varios
        // errores seguidos → una sola notificación).
        val s = scope
        // Without a scope, runBlocking holds the caller's thread until the notification is posted.
        if (s == null) runBlocking { flushAuth() } else {
            // Each new error restarts the window, so the flush runs authGroupDelayMs after the
            // last error. With 2000 ms, errors at 0 and 1500 ms give one notification at 3500 ms.
            authFlush?.cancel()
            authFlush = s.launch {
                delay(authGroupDelayMs)
                flushAuth()
            }
        }
    }

    internal suspend fun flushAuth() {
        val ids = synchronized(pendingAuth) {
            val fresh = pendingAuth.filter { it !in notifiedAuth }
            pendingAuth.clear()
            // Ids are marked as notified before the account lookup and the notification, so an id
            // whose account is gone by then is still marked.
            notifiedAuth += fresh
            fresh
        }
        if (ids.isEmpty()) return
        val accounts = ids.mapNotNull { services.accounts.account(it) }
        // Every account was removed between the error and the flush, so nothing is shown.
        if (accounts.isEmpty()) return
        // Una sola cuenta → título con su nombre y cuerpo según su método de auth;
        // varias → título plural + lista de nombres.
        val single = accounts.singleOrNull()
        val title: String
        val body: String
        if (single != null) {
            title = getString(Res.string.b1_notify_auth, single.displayName)
            body = getString(
                if (single.incoming.auth == AuthMethod.OAUTH2) Res.string.x1_notify_signin_text
                else Res.string.x1_notify_many_text,
            )
        } else {
            title = getPluralString(Res.plurals.x1_notify_many_title, accounts.size, accounts.size)
            body = getString(Res.string.x1_notify_many_text) + "\n" +
                accounts.joinToString(", ") { it.displayName }
        }
        // clic → opciones de las cuenta(s) afectada(s).
        notifier.problemGroup(accounts.map { it.id }, title, body) {
            fixAccounts(accounts.map { it.id })
        }
    }

    companion object {
        /**
         * Emparejador de bloqueos. Una regla con "@" es un DOMINIO: coincide ese dominio
         * exacto y cualquier subdominio (bloquear "@example.com" también captura
         * "a.example.com"); sin "@" es una dirección exacta.
         */
        fun isBlocked(email: String, rules: Set<String>): Boolean {
            if (rules.isEmpty()) return false
            val e = email.trim().lowercase()
            if (e in rules) return true
            val dom = e.substringAfter('@', "")
            // An address with no '@' can only match an exact rule.
            if (dom.isEmpty()) return false
            return rules.any { r ->
                r.startsWith("@") && (dom == r.substring(1) || dom.endsWith(".${r.substring(1)}"))
            }
        }
    }
}
