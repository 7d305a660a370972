/*
 * Builds the Inbox Pro services over a FakeMailStore and, when the seeded demo is switched on,
 * first fills that store with a demo inbox. create blocks until assignTrays and, if seeded,
 * seedPiles, addMessages and seedFollowUps have written to the store. It then builds a rule
 * classifier and the sender book, and starts the screener, pile and follow-up services on one
 * shared background scope. Each seeding method reads one snapshot of store.state and writes back
 * through updateMessages, upsertMessages and putBody, tying messages to demo data through
 * conversation ids of the form account:key. Every demo date comes from the injected Clock and its
 * zone, so a fixed clock gives a repeatable inbox.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.InboxProServices
import com.zaldera.mail.core.api.MessageRecord
import com.zaldera.mail.core.api.OperationQueue
import com.zaldera.mail.core.api.ScreenDecision
import com.zaldera.mail.core.api.SenderEntry
import com.zaldera.mail.core.api.Settings
import com.zaldera.mail.core.api.ThreadingHeaders
import com.zaldera.mail.core.classify.InMemorySenderRuleStore
import com.zaldera.mail.core.classify.RuleInboxClassifier
import com.zaldera.mail.core.classify.TrayReason
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.Flags
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.Pile
import com.zaldera.mail.core.model.ReceiptKind
import com.zaldera.mail.core.model.ScreenMark
import com.zaldera.mail.core.model.Tray
import com.zaldera.mail.core.pro.inbox.ImapFollowUpService
import com.zaldera.mail.core.pro.inbox.ImapPileService
import com.zaldera.mail.core.pro.inbox.ImapScreenerService
import com.zaldera.mail.core.pro.inbox.ImapSenderBookService

import java.time.Clock
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalTime
import java.time.ZonedDateTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

/**
 * Short aliases for the screen marks, used by the Extra list in addMessages to flag held and
 * passed first contacts; being internal, they are visible across the module.
 */
internal val HELD = ScreenMark.HELD
internal val PASSED = ScreenMark.PASSED

/**
 * Seeds the [FakeMailStore] with a calm demo inbox (trays, piles, follow-ups and held first
 * contacts) when the `onebmail.fakePro2` system property is set, and runs the real
 * [ImapScreenerService] / [ImapPileService] / [ImapFollowUpService] against that store.
 */
object FakeCalm {

    /** Tray and receipt kind per seeded conversation key; any other key is Important. */
    private val TRAYS: Map<String, Pair<Tray, ReceiptKind?>> = mapOf(
        "brisa" to (Tray.RECEIPTS to ReceiptKind.BOOKING),
        "n2" to (Tray.RECEIPTS to ReceiptKind.BANK),
        "n4" to (Tray.RECEIPTS to ReceiptKind.SHIPPING),
        "n1" to (Tray.UPDATES to null), "n3" to (Tray.UPDATES to null), "n5" to (Tray.UPDATES to null),
        "vecinos" to (Tray.UPDATES to null),
    )

    /** True when the `onebmail.fakePro2` system property asks for the seeded demo. */
    fun seeded(): Boolean = System.getProperty("onebmail.fakePro2") == "true"

    /** In the seeded demo, turns Inbox Pro on with the demo's own work domain let in; otherwise returns [s] unchanged. */
    fun settings(s: AppSettings): AppSettings = if (!seeded()) s else
        s.copy(
            inboxPro = s.inboxPro.copy(
                true,
                0L,
                letInDomains = listOf("northgate-freight.co.uk"),
            ),
        )

    /**
     * Returns the services in the order senders, screener, piles, follow-ups; operations and
     * settings may be null. The call blocks the current thread twice through runBlocking, once for
     * seeding and once for the classifier.
     */
    fun create(
        store: FakeMailStore,
        accounts: AccountRepository,
        clock: Clock,
        english: Boolean,
        operations: OperationQueue? = null,
        settings: Settings? = null,
    ): InboxProServices {
        // Read once here to decide which seeding steps run and whether a sender book is built.
        val seed = seeded()
        // Seeding is awaited before any service is constructed, so the services see the seeded store.
        runBlocking {
            // Runs even without the demo: every inbox message already in the store gets a tray,
            // and only the tab change depends on seeding. It runs first, so messages added by the
            // later steps keep the tray fields they are built with.
            assignTrays(store)
            if (seed) {
                // Runs before the extra and follow-up messages exist, so it only piles, and checks
                // against, messages already in the store.
                seedPiles(store, clock)
                // Adds the receipts, updates and screened first contacts built in addMessages.
                addMessages(store, clock, english)
                // Its state snapshot is taken after the previous steps, so it sees their messages
                // when it looks up folders and the account address.
                seedFollowUps(store, clock, english)
            }
        }

        // Without the demo the classifier starts with an empty book; with it, the book holds 252
        // entries, 214 approved and 38 blocked.
        val book = if (seed) sampleBook(clock) else emptyList()
        // RuleInboxClassifier.create suspends, so it is run to completion here before the services
        // that take it are built.
        val classifier = runBlocking { RuleInboxClassifier.create(InMemorySenderRuleStore(entries = book)) }
        // Looks up correspondents in the same store the demo was seeded into.
        val lookup = FakeCorrespondentLookup(store)
        // The lambda resolves the sending account each time it is called: the id of the first
        // account in the repository's current list, or null while there are none.
        val senders = ImapSenderBookService(
            classifier, accounts, store, lookup,
            null, { accounts.accounts.value.firstOrNull()?.id }, clock,
        )
        // One scope for all started services: the SupervisorJob keeps a failing child coroutine of
        // one service from cancelling the others, and Dispatchers.Default runs them off the
        // caller's thread.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Only the screener receives this instance; the pile and follow-up services below take
        // settings directly, and with settings null each creates its own separate FakeSettings.
        val settingsLive = settings ?: FakeSettings(AppSettings())
        // The store is passed three times to fill three separate store roles; start launches the
        // screener's work on the shared scope before create returns.
        val screener = ImapScreenerService(
            senders, classifier.book, accounts,
            store, store, store,
            operations, null, settingsLive, clock,
        ).also { it.start(scope) }
        // active reads the system property each time the lambda runs, so the pile service stays
        // active unless the property is exactly "free".
        val piles = ImapPileService(
            accounts = accounts, store = store, proStore = store,
            operations = operations, gateway = null, settings = settings ?: FakeSettings(AppSettings()), clock = clock,
            active = { System.getProperty("onebmail.pro") != "free" },
        ).also { it.start(scope) }
        // Built like the pile service, with the same activity check and the same store in both
        // store roles.
        val followUps = ImapFollowUpService(
            accounts = accounts, store = store, proStore = store,
            operations = operations, gateway = null, settings = settings ?: FakeSettings(AppSettings()), clock = clock,
            active = { System.getProperty("onebmail.pro") != "free" },
        ).also { it.start(scope) }
        return InboxProServices(senders, screener, piles, followUps)
    }

    /**
     * Puts the inbox messages of the seeded conversations on a pile (Reply later / Set aside),
     * tagging them with the pile keyword and a pile-entry stamp.
     */
    private suspend fun seedPiles(store: FakeMailStore, clock: Clock) {
        // Today's date in the clock's zone; pile stamps count whole days back from it.
        val today = clock.instant().atZone(clock.zone).toLocalDate()
        // Builds a pile-entry keyword for a local time n days ago: on a Wednesday, at(2, "18:00")
        // stamps Monday 18:00 in the clock's zone. The time must be in HH:mm form or
        // LocalTime.parse throws.
        fun at(n: Long, hhmm: String) =
            ImapPileService.atKeyword(ZonedDateTime.of(today.minusDays(n), LocalTime.parse(hhmm), clock.zone).toInstant())
        // Keys are conversation keys without the account prefix; a key with no inbox message in
        // the store piles nothing.
        val piles = mapOf(
            "mama" to (Pile.REPLY_LATER to at(2, "18:00")),
            "lucia" to (Pile.REPLY_LATER to at(0, "10:10")),
            "jorge" to (Pile.REPLY_LATER to at(3, "12:00")),
            "gestoria" to (Pile.REPLY_LATER to at(4, "09:30")),
            "brisa" to (Pile.SET_ASIDE to at(1, "08:20")),
            "pablo" to (Pile.SET_ASIDE to at(1, "11:00")),
        )
        // One snapshot serves both the sent-message scan and the inbox filter.
        val state = store.state.value
        // Sent-folder messages across all accounts; safe narrows them to one conversation by id.
        val sentHere = state.messages.values.filter { state.folders[it.folderId]?.role == FolderRole.SENT }
        // A stamp that is not after the conversation's newest sent message moves to a minute past it.
        fun safe(conv: ConversationId, at: String): String {
            // A stamp that parseAt cannot read is kept as it is.
            val stamp = ImapPileService.parseAt(at) ?: return at
            // A conversation with no sent message keeps its stamp.
            val lastSent = sentHere.filter { it.conversationId == conv }.maxOfOrNull { it.date } ?: return at
            // Worked case: stamp today 10:10 and newest sent message in that conversation today
            // 10:30; 10:30 is not before 10:10, so the keyword becomes one for 10:31. A sent
            // message at exactly the stamp also moves it, because the test is strictly less than.
            return if (lastSent < stamp) at else ImapPileService.atKeyword(lastSent.plusSeconds(60))
        }
        // Only inbox copies of piled conversations are tagged; copies in other folders keep their
        // flags.
        val inbox = state.messages.values.filter {
            state.folders[it.folderId]?.role == FolderRole.INBOX &&
                piles.containsKey(it.conversationId.value.substringAfter(':'))
        }
        // The key is computed the same way as in the filter, so getValue finds the pile for each
        // message the filter picked.
        store.updateMessages(inbox.map { it.id }) { m ->
            val (pile, stamp) = piles.getValue(m.conversationId.value.substringAfter(':'))
            // Adds two keywords to the existing ones: the pile's own keyword and the stamp,
            // adjusted by safe where needed.
            m.copy(flags = m.flags.copy(keywords = m.flags.keywords + pile.keyword + safe(m.conversationId, stamp)))
        }
    }

    /**
     * Assigns each inbox message its Tray, receipt kind and the encoded reasons for that Tray,
     * keyed by the conversation key after the account prefix.
     */
    private suspend fun assignTrays(store: FakeMailStore) {
        // Works on the store as it is at call time; when create calls it first, that means only
        // messages that were there before seeding.
        val state = store.state.value
        val inbox = state.messages.values.filter { state.folders[it.folderId]?.role == FolderRole.INBOX }
        store.updateMessages(inbox.map { it.id }) { m ->
            val key = m.conversationId.value.substringAfter(':')
            // Keys missing from TRAYS fall back to Important with no receipt kind.
            val (tray, kind) = TRAYS[key] ?: (Tray.IMPORTANT to null)
            // Branch order matters: Updates is tested first and gets BULK, any receipt kind then
            // gets AUTOMATED_SENDER and PATTERN, and the rest, which is Important, gets KNOWN.
            // Example: "n2" is a bank receipt and gets AUTOMATED_SENDER and PATTERN; "mama" is not
            // in TRAYS and gets KNOWN.
            val why = when {
                tray == Tray.UPDATES -> listOf(TrayReason.BULK)
                kind == ReceiptKind.BOOKING -> listOf(TrayReason.AUTOMATED_SENDER, TrayReason.PATTERN)
                kind != null -> listOf(TrayReason.AUTOMATED_SENDER, TrayReason.PATTERN)
                else -> listOf(TrayReason.KNOWN)
            }
            // Example: an Updates message moves to Other in the seeded demo, while without the
            // demo it keeps the tab it already had.
            m.copy(
                // In the seeded demo, everything outside Important moves to the Other tab.
                tab = if (tray == Tray.IMPORTANT || !seeded()) m.tab else InboxTab.OTHER,
                tray = tray,
                trayKind = kind,
                trayWhy = TrayReason.encode(why),
            )
        }
    }

    /** A sender book of approved and blocked senders for the seeded demo. */
    private fun sampleBook(clock: Clock): List<SenderEntry> {
        // The last field of every entry: one day before the clock's now, since 86,400,000 ms is 24
        // hours.
        val t = clock.millis() - 86_400_000L
        // Addresses are numbered from 1, giving 214 approved entries followed by 38 blocked ones,
        // each with the same two null fields.
        return (1..214).map { SenderEntry("sender$it@approved.example", ScreenDecision.APPROVED, null, null, t) } +
            (1..38).map { SenderEntry("list$it@screened.example", ScreenDecision.BLOCKED, null, null, t) }
    }

    /**
     * One extra inbox message. days and time place it through at(), kind and amount fill the
     * receipt fields, html replaces the preview-only body, screen sets the screener mark, and why,
     * when given, overrides the reasons derived in the loop.
     */
    private class Extra(val key: String, val acc: String, val from: Address, val subject: String, val preview: String, val days: Long, val time: String, val tray: Tray, val kind: ReceiptKind? = null, val amount: String? = null, val unread: Boolean = false, val html: String? = null, val screen: ScreenMark = ScreenMark.NONE, val why: List<TrayReason>? = null)

    /** Adds extra inbox conversations (receipts, updates and held first contacts) with their bodies. */
    private suspend fun addMessages(store: FakeMailStore, clock: Clock, english: Boolean) {
        /**
         * Today in the clock's zone; extras are dated whole days back from it.
         */
        val today = clock.instant().atZone(clock.zone).toLocalDate()
        /**
         * Local time n days ago as an Instant: at(1, "15:02") is yesterday at 15:02 in the clock's
         * zone.
         */
        fun at(n: Long, hhmm: String) =
            ZonedDateTime.of(today.minusDays(n), LocalTime.parse(hhmm), clock.zone).toInstant()

        /**
         * Picks the English text when english is set, otherwise the Spanish one.
         */
        fun t(es: String, en: String) = if (english) en else es

        // The order confirmation carries its cart as schema.org JSON-LD.
        val cartBook1 = t("El puerto tranquilo · tapa blanda", "The Quiet Harbour · paperback")
        val cartBook2 = t("Luz del norte · tapa dura", "Northern Light · hardback")
        /**
         * The cart names are spliced into the raw string by template, so product names follow the
         * chosen language while prices stay fixed: 12.99 plus 10.99 gives the totalPrice of 23.98.
         */
        val catalogSeal = """<script type="application/ld+json">{"@context":"http://schema.org","@type":"Order","merchant":{"@type":"Organization","name":"Marlow Books"},
"orderNumber":"ML-55102","priceCurrency":"GBP","acceptedOffer":[{"@type":"Offer","itemOffered":{"@type":"Product","name":"$cartBook1"},"price":"12.99"},
{"@type":"Offer","itemOffered":{"@type":"Product","name":"$cartBook2"},"price":"10.99"}],"totalPrice":"23.98"}</script>"""
        /**
         * Entries are processed in list order, and that order sets each message's uid in the loop
         * below.
         */
        val extras = listOf(
            Extra("r1", "personal", Address("tracking@parcelpoint.example", "Parcelpoint"), t("Tu paquete está en reparto — de 12:00 a 14:00", "Your parcel is out for delivery — 12:00 to 14:00"), t("El pedido ML-55102 de Marlow Books va hoy con tu repartidor. Síguelo o elige un lugar seguro.", "Order ML-55102 from Marlow Books is with your driver today. Track it or choose a safe place."), 0, "09:20", Tray.RECEIPTS, ReceiptKind.SHIPPING, unread = true),
            Extra("u1", "personal", Address("offers@freshmarket-example.co.uk", "Fresh Market"), t("Ofertas del fin de semana: 20 % en cajas de verdura de otoño", "Weekend offers: 20% off autumn veg boxes"), t("Y envío gratis a partir de 40 € con una ficha de receta nueva en cada caja este mes.", "Plus free delivery over £40 and a new recipe card in every box this month."), 0, "07:30", Tray.UPDATES, unread = true),
            Extra("r2", "personal", Address("billing@brightlane-energy.example", "Brightlane Energy"), t("Tu factura de octubre ya está disponible", "Your October bill is ready"), t("Importe 84,20 €, se cobra por domiciliación el 20 de octubre. No tienes que hacer nada.", "Amount due £84.20, collected by Direct Debit on 20 October. No action needed."), 1, "15:02", Tray.RECEIPTS, ReceiptKind.BILL, amount = t("84,20 €", "£84.20"), unread = false),
            Extra("r3", "own", Address("orders@marlowbooks.co.uk", "Marlow Books"), t("Pedido ML-55102 confirmado", "Order ML-55102 confirmed"), t("Gracias por tu pedido: «El puerto tranquilo» y 1 artículo más. Total 23,98 €.", "Thanks for your order: “The Quiet Harbour” and 1 more item. Total £23.98."), 2, "11:32", Tray.RECEIPTS, ReceiptKind.ORDER, amount = t("23,98 €", "£23.98"), unread = false, html = catalogSeal +
                t("<p>Hola, Emma:</p><p>Gracias por tu pedido. Te escribiremos otra vez cuando salga.</p>", "<p>Hi Emma,</p><p>Thanks for your order. We'll email you again when it ships.</p>") +
                "<p style=\"color:#888;font-size:12px\">Marlow Books · 14 Bridge Street · " + t("Recibes esto porque hiciste un pedido.", "You received this because you placed an order.") + "</p>"),
            Extra("r4", "work", Address("security@northgate-freight.co.uk", "Northgate IT · Security"), t("Nuevo inicio de sesión en tu cuenta desde Windows", "New sign-in to your account from Windows"), t("Hemos visto un inicio de sesión nuevo el viernes a las 18:40 desde Leeds. Si fuiste tú, no tienes que hacer nada.", "We noticed a new sign-in on Friday at 18:40 from Leeds, UK. If this was you, there's nothing to do."), 1, "18:40", Tray.RECEIPTS, ReceiptKind.SECURITY, unread = false),
            Extra("u2", "work", Address("newsletter@harbourlogweekly.example", "Harbour Logistics Weekly"), t("Número 88 · Se alivia la congestión en los puertos del este", "Issue 88 · Port congestion eases on the east coast"), t("Esta semana: fletes, el nuevo enlace ferroviario y tres gráficos sobre la estancia de contenedores.", "This week: freight rates, the new rail link and three charts on container dwell times."), 5, "08:05", Tray.UPDATES, unread = false),
            Extra("u3", "work", Address("events@chamber-example.org.uk", "Chamber of Commerce"), t("Desayuno de networking · 22 de octubre", "Networking breakfast · 22 October"), t("Únete a 60 empresas de la zona para desayunar y una charla corta sobre papeles de exportación.", "Join 60 local businesses for breakfast and a short talk on export paperwork."), 5, "09:10", Tray.UPDATES, unread = true),
            // Held for the screener: mail from senders not yet in the book.
            Extra("q1", "work", Address("daniel@ortizracking.co.uk", "Daniel Ortiz"), t("Estanterías para el almacén de Riverside", "Racking for the Riverside warehouse"), t("Hola, Emma: Paul Bennett me pasó tu dirección. Instalamos estanterías de palés y podríamos visitar Riverside la semana que viene…", "Hello Emma, Paul Bennett passed on your address. We install pallet racking and could survey Riverside next week if that suits you…"), 0, "09:51", Tray.IMPORTANT, unread = true, screen = HELD,
                html = t("<p>Hola, Emma:</p><p>Paul Bennett me pasó tu dirección. Instalamos estanterías de palés para almacenes logísticos y podríamos visitar Riverside la semana que viene si te viene bien. Te adjunto dos proyectos recientes.</p><p>Un saludo,<br>Daniel Ortiz · Ortiz Racking Ltd</p>",
                    "<p>Hello Emma,</p><p>Paul Bennett passed on your address. We install pallet racking for logistics warehouses and could survey Riverside next week if that suits you. I've attached two recent projects for reference.</p><p>Best regards,<br>Daniel Ortiz · Ortiz Racking Ltd</p>"), why = listOf(TrayReason.PERSON)),
            Extra("q2", "work", Address("priya.shah@harbourlogistics.example", "Priya Shah"), t("Presentación: Harbour Logistics × Northgate", "Intro: Harbour Logistics × Northgate"), t("Hola, Emma: Sophie Marsh me sugirió que te escribiera por el contrato de lanzadera del puerto para 2027. ¿Tendrías 20 minutos la semana que viene?", "Hi Emma, Sophie Marsh suggested I get in touch about the port shuttle contract for 2027. Would you have 20 minutes next week?"), 0, "08:40", Tray.IMPORTANT, unread = true, screen = HELD,
                why = listOf(TrayReason.PERSON)),
            Extra("q3", "personal", Address("stay@cornishcoastcottages.example", "Cornish Coast Cottages"), t("Reserva CC-2291 confirmada · 23–26 de octubre", "Booking CC-2291 confirmed · 23–26 October"), t("Gracias por reservar Gull Cottage. La entrada es a partir de las 16:00 del viernes 23 de octubre; el código de la caja de llaves llega el día antes.", "Thank you for booking Gull Cottage. Check-in is from 16:00 on Friday 23 October; the key safe code arrives the day before."), 1, "17:20", Tray.RECEIPTS, ReceiptKind.BOOKING, unread = true, screen = HELD,
                why = listOf(TrayReason.AUTOMATED_SENDER, TrayReason.PATTERN)),
            Extra("q5", "work", Address("tips@growthhacks.example", "Growth Hacks Weekly"), t("10 trucos para triplicar la productividad de tu bandeja", "10 tricks to triple your inbox productivity"), t("Te añadimos a nuestra lista al descargar «The Inbox Zero Playbook». Esta semana: la regla de los dos minutos, agrupar tareas y…", "You were added to our list after downloading “The Inbox Zero Playbook”. This week: the two-minute rule, batching and…"), 2, "07:10", Tray.UPDATES, unread = true, screen = HELD,
                why = listOf(TrayReason.BULK)),
            // Passed through by the screener.
            Extra("c1", "personal", Address("no-reply@citylinerail.example", "Cityline Rail"), t("Tu código de acceso: 482913", "Your sign-in code: 482913"), t("Usa este código para terminar de iniciar sesión. Caduca en 10 minutos.", "Use this code to finish signing in. It expires in 10 minutes."), 0, "10:02", Tray.RECEIPTS, kind = ReceiptKind.SECURITY, unread = true, screen = PASSED,
                why = listOf(TrayReason.AUTOMATED_SENDER, TrayReason.CODE)),
        )

        /**
         * Snapshot taken after assignTrays and seedPiles; folders and the account address are read
         * from it, never from messages added in this loop.
         */
        val s = store.state.value
        /**
         * When the property is exactly "true", held first contacts are dropped before the loop,
         * while passed and unscreened extras are still added.
         */
        val emptyScreener = System.getProperty("onebmail.fakeScreenerEmpty") == "true"
        // With `onebmail.fakeScreenerEmpty` set, nothing is left held for the screener.
        val screenerExtras = if (emptyScreener) extras.filter { it.screen != HELD } else extras
        /**
         * The index comes from the filtered list, so uid 9000 + i shifts when held extras are
         * removed, and an entry skipped below still uses up its index.
         */
        for ((i, e) in screenerExtras.withIndex()) {
            val acc = AccountId(e.acc)
            // An extra whose account has no inbox folder is skipped.
            val inbox = s.folders.values.find { it.accountId == acc && it.role == FolderRole.INBOX } ?: continue
            // The account's own address is the first recipient of its first existing inbox
            // message, with a fixed placeholder address when there is none.
            val me = s.messages.values.firstOrNull { it.accountId == acc && s.folders[it.folderId]?.role == FolderRole.INBOX }?.to?.firstOrNull()
                ?: Address("me@example.com")
            // Ids and conversation ids follow the account:inbox:key and account:key shapes that
            // assignTrays and seedPiles split at the first colon.
            val id = MessageId("${e.acc}:inbox:${e.key}")
            val received = at(e.days, e.time)
            // Explicit reasons win. Otherwise Updates get BULK, and the rest get AUTOMATED_SENDER
            // plus STRUCTURED when an HTML body is present, or PATTERN when not. Example: r3 has
            // HTML and gets STRUCTURED; r1 has none and gets PATTERN.
            val why = e.why ?: if (e.tray == Tray.UPDATES) listOf(TrayReason.BULK) else
                listOfNotNull(TrayReason.AUTOMATED_SENDER, if (e.html != null) TrayReason.STRUCTURED else TrayReason.PATTERN)
            // Important extras go to Focused and all others to Other; seen is the inverse of
            // unread.
            val summary = MessageSummary(
                id = id, accountId = acc, folderId = inbox.id,
                conversationId = ConversationId("${e.acc}:${e.key}"),
                uid = 9000L + i, headerMessageId = "${e.key}@fake.1bmail.invalid",
                from = e.from, to = listOf(me), subject = e.subject, preview = e.preview,
                date = received, flags = Flags(seen = !e.unread),
                tab = if (e.tray == Tray.IMPORTANT) InboxTab.FOCUSED else InboxTab.OTHER, tray = e.tray,
                trayKind = e.kind, trayWhy = TrayReason.encode(why), trayAmount = e.amount,
                screen = e.screen,
            )
            // Each extra starts its own thread: its headers pass null and an empty list where the
            // automatic reply in seedFollowUps names its parent, and they list the sender and the
            // account address as participants.
            store.upsertMessages(listOf(MessageRecord(summary, ThreadingHeaders(summary.headerMessageId, null, emptyList(), e.subject, received, listOf(e.from, me), FolderRole.INBOX))))
            // Updates get a mailto unsubscribe header whose domain is the part of the sender's
            // address after '@'; other extras get none. Extras without HTML get their preview
            // wrapped in a paragraph as the body.
            store.putBody(MessageBody(id, e.html ?: "<p>${e.preview}</p>", null, listUnsubscribe = if (e.tray == Tray.UPDATES) "<mailto:unsubscribe@${e.from.email.substringAfter('@')}>" else null))
        }
    }

    /**
     * Seeds sent mail awaiting a follow-up, flagged with the follow-up keywords and a due keyword
     * as [ImapFollowUpService] reads them, plus an automatic reply in the fu2 conversation.
     */
    private suspend fun seedFollowUps(store: FakeMailStore, clock: Clock, english: Boolean) {
        // Every date below is built in the clock's zone.
        val zone = clock.zone
        val today = clock.instant().atZone(zone).toLocalDate()
        fun t(es: String, en: String) = if (english) en else es
        // Local time daysAgo days back, the same as at() in the other seeding methods.
        fun at(daysAgo: Long, hhmm: String) =
            ZonedDateTime.of(today.minusDays(daysAgo), LocalTime.parse(hhmm), zone).toInstant()
        // The first weekday at least n days after [from], at 09:00 local time: the due anchor.
        fun dueIn(from: Instant, n: Long): Instant {
            // Only the send date counts, not its time. Example: sent Thursday with n = 2 lands on
            // Saturday, so the loop moves it to Monday; sent Friday with n = 3 is already Monday
            // and stays there.
            var d = from.atZone(zone).toLocalDate().plusDays(n)
            while (d.dayOfWeek == DayOfWeek.SATURDAY || d.dayOfWeek == DayOfWeek.SUNDAY) d = d.plusDays(1)
            // Due at 09:00 local time on the chosen date.
            return ZonedDateTime.of(d, LocalTime.of(9, 0), zone).toInstant()
        }
        // This local class shadows the package-level FollowUpSeed inside this method, so the list
        // below builds this one.
        data class FollowUpSeed(val key: String, val acc: String, val to: List<Address>, val subject: String, val body: String, val sent: Instant, val due: Instant)
        // fu1 and fu2 take their due dates from dueIn. fu3 is fixed six days ahead and fu4 at
        // today, both at 09:00 without the weekend skip, so fu4 is already due once the clock
        // passes 09:00.
        val seeds = listOf(
            FollowUpSeed("fu1", "work", listOf(Address("jwhitfield@whitfieldhale.co.uk", "James Whitfield"), Address("sophie.marsh@northgate-freight.co.uk", "Sophie Marsh")),
                t("Re: Licitación del puerto de Southmere — versión final para firmar", "Re: Southmere Port tender — final version for signature"),
                t("Buenos días a los dos: aquí está la versión final para firmar. ¿Me la podéis devolver firmada el martes?", "Morning both, here is the final version for signature: table 7 now shows 4 crane shifts in peak season, section 6.1 references our ISO 14001 certification, and the south access plan is the current one. Could you sign and send it back by Tuesday?"),
                sent = at(0, "09:58"), due = dueIn(at(0, "09:58"), 3)),
            FollowUpSeed("fu2", "own", listOf(Address("hello@hollisaccountants.co.uk", "Hollis & Co Accountants")), // its automatic reply is seeded below
                t("IVA del tercer trimestre — facturas de septiembre adjuntas", "Q3 VAT return — September invoices attached"),
                t("Buenos días: os adjunto las facturas emitidas de septiembre.", "Good morning, please find attached the September sales invoices."),
                sent = at(1, "11:20"), due = dueIn(at(1, "11:20"), 2)),
            FollowUpSeed("fu3", "personal", listOf(Address("committee@oakfieldresidents.example", "Oakfield Residents' Association")),
                t("Pregunta sobre la propuesta de aparcamiento", "Question about the parking proposal"),
                t("Hola: antes de la asamblea, ¿podéis aclarar cuántas plazas quedan para visitas?", "Hello, before the AGM could you clarify how many spaces are left for visitors?"),
                sent = at(1, "18:30"), due = ZonedDateTime.of(today.plusDays(6), LocalTime.of(9, 0), zone).toInstant()),
            FollowUpSeed("fu4", "work", listOf(Address("jwhitfield@whitfieldhale.co.uk", "James Whitfield")), // due today 09:00
                t("¿Copia firmada del acuerdo marco?", "Signed copy of the framework agreement?"),
                t("Hola, James: ¿me mandas la copia firmada del acuerdo marco cuando puedas? Jurídico la necesita antes del primer pedido.", "Hi James, could you send me the countersigned copy of the framework agreement when you get a moment? Legal need it on file before we issue the first purchase order."),
                sent = at(3, "16:05"), due = ZonedDateTime.of(today, LocalTime.of(9, 0), zone).toInstant()),
        )
        // Snapshot taken after the earlier seeding steps; the sent messages added in this loop do
        // not appear in it.
        val s = store.state.value
        // uid is 9500 + index, so follow-ups stay apart from the 9000-based uids of the extras.
        for ((i, e) in seeds.withIndex()) {
            val acc = AccountId(e.acc)
            // A seed whose account has no Sent folder is skipped.
            val sentFolder = s.folders.values.find { it.accountId == acc && it.role == FolderRole.SENT } ?: continue
            // The same address lookup as in addMessages: the first recipient of the account's
            // first inbox message, or a placeholder.
            val accEmail = s.messages.values.firstOrNull { it.accountId == acc && s.folders[it.folderId]?.role == FolderRole.INBOX }?.to?.firstOrNull()
                ?: Address("me@example.com")
            // The id uses the account:sent:key shape; the conversation id account:key is the one
            // the automatic reply joins.
            val id = MessageId("${e.acc}:sent:${e.key}")
            // Sent copies are marked seen and carry two fixed keywords plus the due keyword from
            // ImapFollowUpService.dueKeyword; the dollar signs are escaped so Kotlin keeps them as
            // literal text rather than templates.
            val summary = MessageSummary(
                id = id, accountId = acc, folderId = sentFolder.id,
                conversationId = ConversationId("${e.acc}:${e.key}"),
                uid = 9500L + i, headerMessageId = "${e.key}@fake.1bmail.invalid",
                from = accEmail, to = e.to, subject = e.subject, preview = e.body, date = e.sent,
                flags = Flags(seen = true, keywords = setOf(
                    "\$1BFollowUp", ImapFollowUpService.dueKeyword(e.due),
                    "\$1BFollowAny",
                )),
            )
            // Participants are the account address followed by every recipient, and the message is
            // filed under the Sent role.
            store.upsertMessages(listOf(MessageRecord(summary, ThreadingHeaders(summary.headerMessageId, null, emptyList(), e.subject, e.sent, listOf(accEmail) + e.to, FolderRole.SENT))))
            // The body is the plain text wrapped in one paragraph.
            store.putBody(MessageBody(id, "<p>${e.body}</p>", null))
        }
        // An automatic reply in the fu2 conversation, in the own account's inbox.
        val work = s.folders.values.find { it.accountId == AccountId("own") && it.role == FolderRole.INBOX } ?: return
        // Dated one minute after the fu2 send at yesterday 11:20, and sorted as an Other-tab
        // receipt with the MACHINE reason. If the own account has no inbox, the return above skips
        // the reply.
        val reply = MessageSummary(
            id = MessageId("own:inbox:fu2-auto"), accountId = AccountId("own"), folderId = work.id,
            conversationId = ConversationId("own:fu2"), uid = 9600L,
            headerMessageId = "fu2-auto@fake.1bmail.invalid",
            from = Address("hello@hollisaccountants.co.uk", "Hollis & Co Accountants"),
            to = emptyList(),
            subject = t("Respuesta automática: IVA del tercer trimestre — facturas de septiembre adjuntas", "Automatic reply: Q3 VAT return — September invoices attached"),
            preview = t("Estamos fuera de la oficina hasta el 12 de octubre.", "We're away until 12 Oct and will reply when we're back."),
            date = at(1, "11:21"), flags = Flags(seen = true),
            tab = InboxTab.OTHER, tray = Tray.RECEIPTS, trayKind = ReceiptKind.OTHER,
            trayWhy = TrayReason.encode(listOf(TrayReason.MACHINE)),
        )
        // Both the parent and reference fields name fu2's header id, which is how the reply
        // threads under the fu2 sent message built in the loop above.
        store.upsertMessages(listOf(MessageRecord(reply, ThreadingHeaders(reply.headerMessageId, "fu2@fake.1bmail.invalid", listOf("fu2@fake.1bmail.invalid"), reply.subject, reply.date, listOf(reply.from), FolderRole.INBOX))))
        store.putBody(MessageBody(reply.id, "<p>${reply.preview}</p>", null))
    }
}
