/*
 * Builds a mockup mailbox: accounts with incoming and outgoing server settings, a folder tree per
 * account, and message samples that each pair a summary, a body and threading headers. Account and
 * folder lists are built first from the constructor flags. The init block then runs the scenario
 * builders, and each of them passes its messages through addMessage into one private list.
 * addMessage looks up folder roles in the finished folder list and numbers messages in the order
 * they are added, so both the order of property declarations and the order of calls affect the
 * result. Every message date is a number of days before the reference day, and the bulk mail draws
 * from a seeded generator.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.ThreadingHeaders
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountColor
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.Attachment
import com.zaldera.mail.core.model.AttachmentId
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ConnectionSecurity
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.Flags
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.Identity
import com.zaldera.mail.core.model.IdentityId
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageId
import com.zaldera.mail.core.model.MessageSummary
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.core.model.ServerConfig
import com.zaldera.mail.core.model.ServerProtocol

import java.text.Normalizer
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Random

/**
 * Deterministic sample accounts, folders and messages for the mockup.
 * The same inputs always produce the same set.
 *
 * Dates are relative to a configurable [today] in [zone]; [mockupClock] gives
 * the matching fixed clock so that relative dates are always the same.
 */
class FakeData(
    val today: LocalDate = MOCKUP_TODAY,
    val zone: ZoneId = MOCKUP_ZONE,
    /** Adds bulk accounts with extra inbox messages. */
    val many: Boolean = false,
    /** English scenario: same structure, dates and threads, translated. */
    val english: Boolean = false,
) {
    /** The user's own name in the current scenario. */
    val myName: String = if (english) ME_EN else ME

    // ---- Accounts ---------------------------------------------------------

    val work = AccountId("work")
    /**
     * These id values are also the prefixes of folder, message and conversation ids, for example
     * "personal:inbox" and "personal:inbox:brisa".
     */
    val personal = AccountId("personal")
    /**
     * The third fixed account. emailFor gives it its own sender domain, while personal and bulk
     * accounts fall through to the generic domain.
     */
    val own = AccountId("own")

    /**
     * Local parts for the bulk accounts. Their position is the bulk account's index: manyIds, the
     * colour and the order all come from this list.
     */
    private val manyLocal = listOf("pedidos", "operaciones", "rrhh", "licitaciones", "muelle.sur",
        "flota", "calidad", "compras", "soporte", "facturas")
    /**
     * Read by the same index as manyLocal, so both lists must keep the same length and order.
     * Account ids still come from the Spanish list in both scenarios, which is why the lookup for
     * "m-muelle.sur" works either way.
     */
    private val manyLocalEn = listOf("orders", "operations", "hr", "tenders", "south.dock",
        "fleet", "quality", "purchasing", "support", "invoices")

    /**
     * Shared by the work account's senders and by every bulk account address, for example
     * "pedidos@" plus this domain.
     */
    private val workDomain = localized("arenal-logistica.es", "northgate-freight.co.uk")

    /**
     * Stays empty unless many is set. In that case the bulk folder entries contribute nothing and
     * init skips manyMail.
     */
    private val manyIds: List<AccountId> = if (many) manyLocal.map { AccountId("m-$it") } else emptyList()

    /**
     * The three fixed accounts come first, with order 0, 1 and 2. The bulk accounts are appended
     * after them.
     */
    val accounts: List<Account> = listOf(
        account(
            id = work,
            name = localized("Trabajo", "Work"),
            email = localized("elena.ruiz@arenal-logistica.es", "emma.clarke@northgate-freight.co.uk"),
            color = AccountColor.VIOLET,
            provider = ProviderKind.MICROSOFT_365,
            org = localized("Arenal Logística", "Northgate Freight"),
            imapHost = "outlook.office365.com", imapPort = 993, imapSec = ConnectionSecurity.SSL_TLS,
            smtpHost = "smtp.office365.com", smtpPort = 587, smtpSec = ConnectionSecurity.STARTTLS,
            auth = AuthMethod.OAUTH2, order = 0,
            signature = localized("<b>Elena Ruiz</b><br>Responsable de operaciones · Arenal Logística<br>Polígono Fuente del Jarro, Paterna (Valencia)",
                "<b>Emma Clarke</b><br>Operations Manager · Northgate Freight<br>Unit 4, Harbour Road Industrial Estate"),
        ),
        account(
            id = personal, name = "Personal", email = localized("elena.ruiz.m@gmail.com", "emma.clarke.m@gmail.com"),
            color = AccountColor.ORANGE, provider = ProviderKind.GMAIL,
            org = "Gmail", imapHost = "imap.gmail.com", imapPort = 993, imapSec = ConnectionSecurity.SSL_TLS,
            smtpHost = "smtp.gmail.com", smtpPort = 465, smtpSec = ConnectionSecurity.SSL_TLS,
            auth = AuthMethod.APP_PASSWORD, order = 1,
        ),
        account(
            id = own, name = localized("elenaruiz.es", "emmaclarke.co.uk"), email = localized("hola@elenaruiz.es", "hello@emmaclarke.co.uk"),
            color = AccountColor.GREEN, provider = ProviderKind.GENERIC_IMAP,
            org = localized("Dominio propio", "Own domain"),
            imapHost = localized("mail.elenaruiz.es", "mail.emmaclarke.co.uk"), imapPort = 993, imapSec = ConnectionSecurity.SSL_TLS,
            smtpHost = localized("mail.elenaruiz.es", "mail.emmaclarke.co.uk"), smtpPort = 465, smtpSec = ConnectionSecurity.SSL_TLS,
            auth = AuthMethod.PASSWORD, order = 2,
            signature = localized("Elena Ruiz · elenaruiz.es", "Emma Clarke · emmaclarke.co.uk"),
        ),
    ) + manyIds.mapIndexed { i, id ->
        val local = (if (english) manyLocalEn else manyLocal)[i]
        // The same string is used as both the display name and the address of the bulk account.
        val mail = "$local@$workDomain"
        account(
            id = id, name = mail, email = mail,
            color = AccountColor.entries[(i + 3) % AccountColor.entries.size],
            provider = ProviderKind.GENERIC_IMAP, org = "IONOS",
            imapHost = localized("imap.ionos.es", "imap.ionos.co.uk"), imapPort = 993, imapSec = ConnectionSecurity.SSL_TLS,
            smtpHost = localized("smtp.ionos.es", "smtp.ionos.co.uk"), smtpPort = 465, smtpSec = ConnectionSecurity.SSL_TLS,
            auth = AuthMethod.PASSWORD, order = 3 + i,
        )
    }

    /**
     * Both arguments are always evaluated, and the flag only chooses which one to return. Every
     * translated string in the class goes through here, so the two scenarios can differ only in
     * text.
     */
    private fun localized(es: String, en: String) = if (english) en else es

    /**
     * Both server configs use the account email as the login name and share one auth method. Each
     * account gets exactly one identity, marked as default, whose id is the account id plus
     * "-main" and whose display name is myName.
     */
    private fun account(
        id: AccountId, name: String, email: String, color: AccountColor, provider: ProviderKind,
        org: String, imapHost: String, imapPort: Int, imapSec: ConnectionSecurity,
        smtpHost: String, smtpPort: Int, smtpSec: ConnectionSecurity, auth: AuthMethod, order: Int,
        signature: String? = null,
    ): Account {
        // Protocol, host, port, security, user name and auth are passed by position, and the same
        // shape is used for SMTP below.
        val imap = ServerConfig(ServerProtocol.IMAP, imapHost, imapPort, imapSec, email, auth)
        val smtp = ServerConfig(ServerProtocol.SMTP, smtpHost, smtpPort, smtpSec, email, auth)
        return Account(id, name, email, color, provider, imap, smtp,
            listOf(Identity(IdentityId("${id.value}-main"), id, myName, email, signatureHtml = signature, isDefault = true)),
            order, org)
    }

    /**
     * A folder definition. key is the stable part of the folder id and is never translated. name
     * is the display text. parent must be the key of another entry in the same account's list.
     * label marks label-style folders.
     */
    private data class F(
        val key: String,
        val name: String,
        val role: FolderRole,
        val parent: String? = null,
        val label: Boolean = false,
    )

    /**
     * The map is built by adding bulk accounts first and the fixed accounts after them. Map
     * addition keeps insertion order, so folders and their ids list bulk folders ahead of the
     * work, personal and own folders.
     */
    private val folderDefs: Map<AccountId, List<F>> =
        if (english) folderDefsEn()
        else manyIds.associateWith { listOf(F("inbox", "Bandeja de entrada", FolderRole.INBOX),
        F("sent", "Elementos enviados", FolderRole.SENT), F("drafts", "Borradores", FolderRole.DRAFTS),
        F("junk", "Spam", FolderRole.JUNK), F("trash", "Papelera", FolderRole.TRASH)) } + mapOf(
        work to listOf(
            F("inbox", "Bandeja de entrada", FolderRole.INBOX), F("drafts", "Borradores", FolderRole.DRAFTS),
            F("sent", "Elementos enviados", FolderRole.SENT), F("archive", "Archivo", FolderRole.ARCHIVE),
            F("junk", "Correo no deseado", FolderRole.JUNK), F("trash", "Elementos eliminados", FolderRole.TRASH),
            F("proj", "Proyectos", FolderRole.REGULAR),
            F("puerto", "Puerto de Valencia", FolderRole.REGULAR, parent = "proj"),
            F("lic27", "Licitaciones 2027", FolderRole.REGULAR, parent = "proj"),
            F("fact", "Facturas proveedores", FolderRole.REGULAR),
        ),
        personal to listOf(
            F("inbox", "Recibidos", FolderRole.INBOX), F("starred", "Destacados", FolderRole.FLAGGED),
            F("sent", "Enviados", FolderRole.SENT), F("drafts", "Borradores", FolderRole.DRAFTS),
            F("all", "Todos", FolderRole.ALL), F("junk", "Spam", FolderRole.JUNK),
            F("trash", "Papelera", FolderRole.TRASH),
            F("viajes", "Viajes", FolderRole.REGULAR, label = true), F("casa", "Casa", FolderRole.REGULAR, label = true),
        ),
        own to listOf(
            F("inbox", "Bandeja de entrada", FolderRole.INBOX), F("sent", "Enviados", FolderRole.SENT),
            F("drafts", "Borradores", FolderRole.DRAFTS), F("junk", "Spam", FolderRole.JUNK),
            F("trash", "Papelera", FolderRole.TRASH), F("clientes", "Clientes", FolderRole.REGULAR),
        ),
    )

    /**
     * Uses the same keys, roles and parents as the Spanish map, and only the names change. Calls
     * such as addMessage(..., "inbox", ...) therefore resolve in both scenarios.
     */
    private fun folderDefsEn(): Map<AccountId, List<F>> = manyIds.associateWith { listOf(F("inbox", "Inbox", FolderRole.INBOX),
        F("sent", "Sent Items", FolderRole.SENT), F("drafts", "Drafts", FolderRole.DRAFTS),
        F("junk", "Spam", FolderRole.JUNK), F("trash", "Trash", FolderRole.TRASH)) } + mapOf(
        work to listOf(
            F("inbox", "Inbox", FolderRole.INBOX), F("drafts", "Drafts", FolderRole.DRAFTS),
            F("sent", "Sent Items", FolderRole.SENT), F("archive", "Archive", FolderRole.ARCHIVE),
            F("junk", "Junk Email", FolderRole.JUNK), F("trash", "Deleted Items", FolderRole.TRASH),
            F("proj", "Projects", FolderRole.REGULAR),
            F("puerto", "Southmere Port", FolderRole.REGULAR, parent = "proj"),
            F("lic27", "Tenders 2027", FolderRole.REGULAR, parent = "proj"),
            F("fact", "Supplier invoices", FolderRole.REGULAR),
        ),
        personal to listOf(
            F("inbox", "Inbox", FolderRole.INBOX), F("starred", "Starred", FolderRole.FLAGGED),
            F("sent", "Sent", FolderRole.SENT), F("drafts", "Drafts", FolderRole.DRAFTS),
            F("all", "All Mail", FolderRole.ALL), F("junk", "Spam", FolderRole.JUNK),
            F("trash", "Bin", FolderRole.TRASH),
            F("viajes", "Travel", FolderRole.REGULAR, label = true), F("casa", "Home", FolderRole.REGULAR, label = true),
        ),
        own to listOf(
            F("inbox", "Inbox", FolderRole.INBOX), F("sent", "Sent", FolderRole.SENT),
            F("drafts", "Drafts", FolderRole.DRAFTS), F("junk", "Spam", FolderRole.JUNK),
            F("trash", "Trash", FolderRole.TRASH), F("clientes", "Clients", FolderRole.REGULAR),
        ),
    )

    /**
     * Joins the account id and the folder key with a colon. For example, work and "puerto" give
     * "work:puerto".
     */
    fun folderId(account: AccountId, key: String): FolderId = FolderId("${account.value}:$key")

    /**
     * Flattens the definitions into Folder objects. The order value passed in is the entry's index
     * within its own account's list, not a global position.
     */
    val folders: List<Folder> = folderDefs.flatMap { (acc, list) ->
        list.mapIndexed { order, f ->
            val id = folderId(acc, f.key)
            // The path is only one level deep: the parent's display name, a slash, and this name.
            // list.first throws if a parent key has no entry in the same account.
            val path = f.parent?.let { p -> list.first { it.key == p }.name + "/" + f.name } ?: f.name
            // Top-level folders get a null parent id. Subfolders point at their parent through the
            // same key-to-id rule.
            val parentId = f.parent?.let { folderId(acc, it) }
            // Only two folders start expanded, both in the work account: its inbox and the
            // "puerto" subfolder.
            val expanded = acc == work && (f.role == FolderRole.INBOX || f.key == "puerto")
            // Apart from the expanded flag, every folder gets the same literal values: 0, 0 and
            // false. label is passed through from the definition.
            Folder(id, acc, path, f.name, f.role, parentId, 0, 0, expanded, false, order, f.label)
        }
    }

    // ---- Messages ---------------------------------------------------------

    private fun at(daysAgo: Int, time: String): Instant {
        // Whole days are subtracted from the reference day, so a value of 0 means today and
        // negative values would fall after it.
        val date = today.minusDays(daysAgo.toLong())
        // The time must parse as ISO "HH:mm". Combining date and time in the configured zone keeps
        // each message on the intended local day, whatever the JVM's default zone is.
        return ZonedDateTime.of(LocalDateTime.of(date, LocalTime.parse(time)), zone).toInstant()
    }

    /**
     * Holds three views of one message, built together in addMessage so that ids, dates and
     * headers stay consistent with each other.
     */
    class Sample(val summary: MessageSummary, val body: MessageBody, val threading: ThreadingHeaders)

    /**
     * Must be declared above the init block. Kotlin runs property initialisers and init in source
     * order, so moving it below would leave it null while init adds to it.
     */
    private val samples = mutableListOf<Sample>()
    /**
     * Returns the backing list itself, typed as read-only, so callers see the finished set after
     * construction.
     */
    val messages: List<Sample> get() = samples

    /**
     * The call order fixes each message's sequence number, taken from samples.size. Scenario
     * builders run first, then junk, then bulk mail.
     */
    init {
        // Both branches call the same four builders with the same keys, accounts and dates. Only
        // the text changes.
        if (english) {
            licThreadEn()
            inboxSimpleEn()
            othersEn()
            sentAndDraftsEn()
        } else {
            licThread()
            inboxSimple()
            others()
            sentAndDrafts()
        }
        // Runs in both scenarios. It picks its language internally through english and localized.
        junk()
        // Runs last, so bulk messages get the highest sequence numbers.
        if (many) manyMail()
    }

    /**
     * Throws NoSuchElementException if the account id is not in accounts. Every caller here passes
     * one of the declared ids.
     */
    private fun accountEmail(acc: AccountId) = accounts.first { it.id == acc }.email
    /**
     * Builds the user's own address for an account, as sender of sent mail and drafts and as
     * recipient of incoming mail.
     */
    private fun meAddress(acc: AccountId) = Address(accountEmail(acc), myName)
    /**
     * Turns a display name into a sender address. For example, "Árbol  Ñu · 2" becomes "árbol  ñu
     * · 2", loses its accents to give "arbol  nu · 2", loses the dot and digit, is trimmed, and
     * ends as "arbol.nu".
     */
    private fun emailFor(name: String, acc: AccountId): String {
        // Lowercase, strip accents and anything that is not a letter or space, then join words with dots.
        val slug = Normalizer.normalize(name.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}"), "")
            .replace(Regex("[^a-z ]"), "").trim().replace(Regex("\\s+"), ".")
        // Only the account decides the domain, not the name. Personal and bulk accounts both fall
        // to the generic domain.
        val domainName = when (acc) {
            work -> workDomain
            own -> localized("correo.es", "mailbox.co.uk")
            else -> "gmail.com"
        }
        // The slug goes before the @ as it is, without further checks on its content.
        return "$slug@$domainName"
    }

    private fun addMessage(
        key: String, acc: AccountId, folder: String, conv: String,
        from: Address, to: List<Address>, subject: String, preview: String,
        date: Instant, html: String, plain: String? = null,
        unread: Boolean = false, flagged: Boolean = false, pinned: Boolean = false,
        tab: InboxTab? = null, cc: List<Address> = emptyList(),
        attachments: List<Triple<String, String, Long>> = emptyList(),
        msgIdHeader: String = "$key@fake.1bmail.invalid",
        inReplyTo: String? = null, references: List<String> = emptyList(),
        listUnsubscribe: String? = null, answered: Boolean = false, draft: Boolean = false,
    ) {
        // Message ids join account, folder key and message key, for example "work:inbox:m2". The
        // same key may repeat in another folder or account.
        val id = MessageId("${acc.value}:$folder:$key")
        // The folder must be defined for this account. The next line's first() throws if it is
        // not.
        val folderObj = folderId(acc, folder)
        // The role is needed twice: to decide whether a tab applies and to fill folderRole in the
        // threading headers.
        val role = folders.first { it.id == folderObj }.role
        // Part numbers start at "2" and rise with position. The attachment id is the message id,
        // "#" and that number, for example "work:inbox:m5#4" for the third file.
        val atts = attachments.mapIndexed { i, (n, mime, size) ->
            Attachment(AttachmentId("${id.value}#${i + 2}"), id, (i + 2).toString(), n, mime, size)
        }
        // Conversation keys are scoped per account, so "lic" in two accounts would be two separate
        // conversations.
        val cid = ConversationId("${acc.value}:$conv")
        // The sequence number is the list size plus one at the time of the call, so numbering
        // follows call order across all accounts. The size is 4000 plus the attachment sizes. The
        // has-attachments flag is true only when the list is non-empty.
        val summary = MessageSummary(
            id, acc, folderObj, cid, (samples.size + 1).toLong(),
            msgIdHeader, from, to, cc, subject, preview, date,
            Flags(seen = !unread, flagged = flagged, answered = answered, draft = draft),
            atts.isNotEmpty(), 4000L + atts.sumOf { it.size }, pinned,
            if (role == FolderRole.INBOX) tab ?: InboxTab.FOCUSED else null,
        )
        // When no plain text is given, it is derived from the HTML, so both forms show the same
        // words.
        val body = MessageBody(id, html, plain ?: htmlToText(html), attachments = atts,
            inReplyTo = inReplyTo, references = references, listUnsubscribe = listUnsubscribe)
        // Participants are the sender, then the To list, then the Cc list, without removing
        // duplicates.
        val threading = ThreadingHeaders(
            headerMessageId = msgIdHeader, inReplyTo = inReplyTo, references = references,
            subject = subject, date = date,
            participants = (listOf(from) + to + cc), folderRole = role,
        )
        // Appending is the last step, so a failed folder lookup earlier in this method adds
        // nothing.
        samples += Sample(summary, body, threading)
    }

    /**
     * Builds a 1×1 remote image tag for the given host. The newsletter, flight and tender messages
     * append it several times to their HTML.
     */
    private fun pixel(host: String) =
        "<img src=\"https://$host/o.gif?u=e1\" width=\"1\" height=\"1\" alt=\"\" style=\"display:block\">"

    /**
     * The ampersand is replaced first, so the "&" inside the new "&lt;" and "&gt;" is not escaped
     * again. For example, "a<b & c" becomes "a&lt;b &amp; c". Quotes are left alone, and every
     * call here places the result in element text.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    // Bulk accounts: 28 inbox messages each, plus one long thread in the south dock account.
    private fun manyMail() {
        // The fixed seed makes every nextInt sequence repeat. Adding, removing or reordering a
        // draw shifts every value that comes after it.
        val rnd = Random(20_261_011)
        // The English variant receives the same generator before any draws are made, so both
        // scenarios get the same dates, flags and tabs.
        if (english) { manyMailEn(rnd); return }
        // Sixteen first names and fourteen surnames. manyMailEn uses lists of the same sizes, so
        // its draws pick the same positions.
        val nombres = listOf("Ana", "Luis", "Marta", "Jorge", "Lucía", "Pablo", "Sara", "Diego", "Raúl", "Clara", "Iván", "Nuria", "Hugo", "Irene", "Óscar", "Beatriz")
        val apellidos = listOf("García", "López", "Martín", "Sánchez", "Romero", "Navarro", "Torres", "Gil", "Ramos", "Vidal", "Molina", "Castro", "Herrero", "Blanco")
        // Sixteen subjects, chosen by position rather than at random, so they do not use any
        // draws.
        val asuntos = listOf(
            "Pedido 4471: confirmación de entrega", "Cambio de turno del viernes",
            "Albaranes de la semana 41", "Incidencia en el muelle 3",
            "Revisión de la flota: furgonetas 12 y 15", "Auditoría de calidad ISO 9001",
            "Presupuesto de palés reciclados", "Vacaciones de Navidad: cuadrante",
            "Contrato de mantenimiento de carretillas", "Seguro de mercancías 2027",
            "Formación en prevención de riesgos", "Ruta Valencia–Zaragoza: retrasos",
            "Inventario trimestral del almacén", "Factura n.º A-2026-0912",
            "Reunión con el cliente de Sagunto", "Datos de acceso al portal de transportistas",
        )
        // Six bodies. The long thread below picks them by i modulo 6 instead of drawing.
        val cuerpos = listOf(
            "Te paso los datos que me pediste; si falta algo, dímelo y lo busco.",
            "Confirmamos la recepción. Lo revisamos hoy y te decimos algo mañana.",
            "Adjunto el documento actualizado con los cambios de la reunión.",
            "¿Podemos verlo el lunes a primera hora? Me viene mejor por la mañana.",
            "Ya está solucionado: era un error en la etiqueta del palé.",
            "Os recuerdo que el plazo acaba el día 20.",
        )
        // The times are in ascending order. The first four are all before 11:00, which the
        // same-day messages below rely on.
        val horas = listOf("08:12", "09:05", "09:47", "10:30", "11:18", "12:02", "13:25", "16:10", "17:44", "18:20")
        // Each bulk account gets its idx, which shifts its subject sequence by three for each
        // account.
        manyIds.forEachIndexed { idx, id ->
            val acc = id
            // The generator is read in a fixed order for every message: first name, surname, day
            // offset, body, time, then unread (only when the day check allows it), flag, tab and
            // attachment.
            repeat(28) { i ->
                val remitente = "${nombres[rnd.nextInt(nombres.size)]} ${apellidos[rnd.nextInt(apellidos.size)]}"
                // For example, idx 1 and i 0 give (0 + 3) % 16, the fourth subject.
                val asunto = asuntos[(i + idx * 3) % asuntos.size]
                // Messages get older as i grows. i 0 gives (0..2)/3, which is always 0. i 5 gives
                // 10, 11 or 12 divided by 3, which is 3 or 4. i 27 gives 18.
                val diasAtras = (i * 2 + rnd.nextInt(3)) / 3
                // Only the body is drawn here. The preview below reuses the same text unchanged.
                val cuerpo = cuerpos[rnd.nextInt(cuerpos.size)]
                // Each message is its own conversation, because key and conv are both
                // "m<idx>x<i>". Senders get work-domain addresses even though the mail arrives in
                // a bulk account.
                addMessage(
                    key = "m${idx}x$i", acc = acc, folder = "inbox", conv = "m${idx}x$i",
                    from = Address(emailFor(remitente, work), remitente), to = listOf(meAddress(acc)),
                    subject = asunto, preview = cuerpo,
                    date = at(diasAtras, if (diasAtras == 0) horas[rnd.nextInt(4)] else horas[rnd.nextInt(horas.size)]),
                    html = "<p>Hola, Elena:</p><p>${esc(cuerpo)}</p>" +
                        "<div class=\"sig\">Un saludo,<br><b>${esc(remitente)}</b></div>",
                    unread = diasAtras <= 1 && rnd.nextInt(3) == 0,
                    flagged = rnd.nextInt(14) == 0,
                    tab = if (rnd.nextInt(5) == 0) InboxTab.OTHER else InboxTab.FOCUSED,
                    attachments = if (rnd.nextInt(5) == 0) listOf(Triple("Documento_$i.pdf", PDF, 120_000L + rnd.nextInt(900_000))) else emptyList(),
                )
            }
        }
        // Long thread in the south dock account, if present.
        val acc = manyIds.firstOrNull { it.value == "m-muelle.sur" } ?: return
        // Three other participants. Index 0 is also the recipient of the user's own replies in
        // this thread.
        val intervinientes = listOf(
            Address("javier.ortega@consultoralevante.es", "Javier Ortega"),
            Address("sofia.marin@arenal-logistica.es", "Sofía Marín"),
            Address("pablo.navarro@arenal-logistica.es", "Pablo Navarro"))
        // Message-ID values for the thread, "muelle-1@…" to "muelle-16@…". Each message points
        // back to the ones before it.
        val ids = (1..16).map { "muelle-$it@fake.1bmail.invalid" }
        // Sixteen messages in one conversation, "muelle", in the south dock bulk account.
        for (i in 1..16) {
            // Every fourth message (4, 8, 12 and 16) is the user's own. It goes to the sent folder
            // and is addressed to participant 0.
            val yo = i % 4 == 0
            // The other messages cycle through the participants by i modulo 3: 1 gives index 1, 2
            // gives index 2, and 3 gives index 0.
            val from = if (yo) meAddress(acc) else intervinientes[i % 3]
            // The body is picked by position, not drawn, so the thread does not change the
            // generator's state.
            val cuerpo = cuerpos[i % cuerpos.size]
            // Only the first message has no "Re: " prefix. Each message replies to the one before
            // it and references all earlier ones. The first has a null In-Reply-To and an empty
            // reference list.
            addMessage("muelle$i", acc, if (yo) "sent" else "inbox", "muelle",
                from, listOf(if (yo) intervinientes[0] else meAddress(acc)),
                (if (i == 1) "" else "Re: ") + "Planificación del muelle sur — semana 42", cuerpo,
                at(9 - (i * 9) / 16, when (i) { 15 -> "08:40"; 16 -> "10:52"; else -> horas[i % horas.size] }),
                "<p>${esc(cuerpo)}</p><div class=\"sig\">Un saludo,<br><b>${esc(from.display)}</b></div>",
                unread = i == 16,
                msgIdHeader = ids[i - 1], inReplyTo = ids.getOrNull(i - 2), references = ids.take(i - 1))
        }
    }

    /**
     * Mirrors manyMail text for text. Its draws must stay in the same order as there, or the two
     * scenarios stop matching.
     */
    private fun manyMailEn(rnd: Random) {
        // The same sizes as the Spanish lists, 16 and 14, so the same draws pick the same
        // positions.
        val nombres = listOf("Anna", "Luke", "Martha", "George", "Lucy", "Paul", "Sarah", "David", "Ryan", "Claire", "Ian", "Nora", "Hugo", "Irene", "Oliver", "Beth")
        val apellidos = listOf("Green", "Lewis", "Martin", "Shaw", "Rowe", "Nash", "Turner", "Gill", "Ramsay", "Vincent", "Moss", "Carter", "Hearn", "Black")
        val asuntos = listOf(
            "Order 4471: delivery confirmation", "Friday shift swap",
            "Week 41 delivery notes", "Issue at loading bay 3",
            "Fleet check: vans 12 and 15", "ISO 9001 quality audit",
            "Quote for recycled pallets", "Christmas holiday rota",
            "Forklift maintenance contract", "Goods in transit insurance 2027",
            "Health and safety training", "Southmere–Leeds route: delays",
            "Quarterly warehouse stocktake", "Invoice no. A-2026-0912",
            "Meeting with the Ashford client", "Haulier portal login details",
        )
        // Six bodies, matching manyMail, so the body draw and the i modulo 6 choice line up.
        val cuerpos = listOf(
            "Here are the figures you asked for; if anything's missing, let me know and I'll dig it out.",
            "Received, thanks. We'll check it today and get back to you tomorrow.",
            "Attached is the updated document with the changes from the meeting.",
            "Could we go through it first thing Monday? Mornings work better for me.",
            "All sorted: it was a mistake on the pallet label.",
            "Just a reminder that the deadline is the 20th.",
        )
        // The same times as manyMail. The first four are still before the 11:00 clock.
        val horas = listOf("08:12", "09:05", "09:47", "10:30", "11:18", "12:02", "13:25", "16:10", "17:44", "18:20")
        // Uses the same loop and key scheme as manyMail, so message ids are identical in both
        // languages.
        manyIds.forEachIndexed { idx, id ->
            val acc = id
            repeat(28) { i ->
                val remitente = "${nombres[rnd.nextInt(nombres.size)]} ${apellidos[rnd.nextInt(apellidos.size)]}"
                val asunto = asuntos[(i + idx * 3) % asuntos.size]
                // The same formula and draw as manyMail, so each bulk message keeps its day offset
                // in both languages.
                val diasAtras = (i * 2 + rnd.nextInt(3)) / 3
                val cuerpo = cuerpos[rnd.nextInt(cuerpos.size)]
                addMessage(
                    key = "m${idx}x$i", acc = acc, folder = "inbox", conv = "m${idx}x$i",
                    from = Address(emailFor(remitente, work), remitente), to = listOf(meAddress(acc)),
                    subject = asunto, preview = cuerpo,
                    date = at(diasAtras, if (diasAtras == 0) horas[rnd.nextInt(4)] else horas[rnd.nextInt(horas.size)]),
                    html = "<p>Hi Emma,</p><p>${esc(cuerpo)}</p>" +
                        "<div class=\"sig\">Best regards,<br><b>${esc(remitente)}</b></div>",
                    unread = diasAtras <= 1 && rnd.nextInt(3) == 0,
                    flagged = rnd.nextInt(14) == 0,
                    tab = if (rnd.nextInt(5) == 0) InboxTab.OTHER else InboxTab.FOCUSED,
                    attachments = if (rnd.nextInt(5) == 0) listOf(Triple("Document_$i.pdf", PDF, 120_000L + rnd.nextInt(900_000))) else emptyList(),
                )
            }
        }
        // Returns early when bulk accounts are off. The lookup uses the Spanish-derived id, which
        // exists in both scenarios.
        val acc = manyIds.firstOrNull { it.value == "m-muelle.sur" } ?: return
        // The two colleagues use the work domain, while the first participant uses an outside
        // domain.
        val intervinientes = listOf(
            Address("jwhitfield@whitfieldhale.co.uk", "James Whitfield"),
            Address("sophie.marsh@$workDomain", "Sophie Marsh"),
            Address("paul.bennett@$workDomain", "Paul Bennett"))
        // Header ids are not translated, so threading stays identical between scenarios.
        val ids = (1..16).map { "muelle-$it@fake.1bmail.invalid" }
        // Same thread shape as the Spanish version: sender, folder, recipient and date come from i
        // in the same way.
        for (i in 1..16) {
            val yo = i % 4 == 0
            val from = if (yo) meAddress(acc) else intervinientes[i % 3]
            val cuerpo = cuerpos[i % cuerpos.size]
            addMessage("muelle$i", acc, if (yo) "sent" else "inbox", "muelle",
                from, listOf(if (yo) intervinientes[0] else meAddress(acc)),
                (if (i == 1) "" else "Re: ") + "South dock planning — week 42", cuerpo,
                at(9 - (i * 9) / 16, when (i) { 15 -> "08:40"; 16 -> "10:52"; else -> horas[i % horas.size] }),
                "<p>${esc(cuerpo)}</p><div class=\"sig\">Best regards,<br><b>${esc(from.display)}</b></div>",
                unread = i == 16,
                msgIdHeader = ids[i - 1], inReplyTo = ids.getOrNull(i - 2), references = ids.take(i - 1))
        }
    }

    /**
     * Five messages in one work conversation, alternating sent and inbox. Each message after the
     * first sets In-Reply-To to the one before it and References to all earlier ones. Only the
     * newest is unread and flagged.
     */
    private fun licThread() {
        val javier = Address("jortega@consultoralevante.es", "Javier Ortega")
        val sofia = Address("sofia.marin@arenal-logistica.es", "Sofía Marín")
        val yo = meAddress(work)
        val acc = work
        val subj = "Licitación Puerto de Valencia — revisión de la oferta técnica"
        // Uses a real domain for the headers instead of the fake default, in header positions 0 to
        // 4.
        val ids = (1..5).map { "lic-m$it@arenal-logistica.es" }
        // The opening message is from the user, so it has no In-Reply-To and no references.
        addMessage("m1", acc, "sent", "lic", yo, listOf(javier, sofia), subj,
            "Hola a los dos: os comparto la v3 de la oferta técnica para la licitación del Puerto de Valencia…",
            at(4, "18:12"),
            "<p>Hola a los dos:</p><p>Os comparto la v3 de la oferta técnica para la licitación del Puerto de Valencia. El plazo de presentación termina el 16 de octubre a las 14:00. ¿Podéis revisarla antes del jueves?</p>" +
                "<div class=\"sig\">Elena Ruiz<br>Responsable de operaciones · Arenal Logística</div>",
            attachments = listOf(Triple("Oferta_tecnica_v3.docx", DOCX, 2_516_582L)),
            msgIdHeader = ids[0])
        // Days count down from 4 to 0 across the thread, so the order by date matches the reply
        // chain.
        addMessage("m2", acc, "inbox", "lic", sofia, listOf(yo), "Re: $subj",
            "Hola, Elena: Te paso mis comentarios sobre los plazos. El hito 3 (puesta en marcha) es demasiado optimista…",
            at(3, "09:30"),
            "<p>Hola, Elena:</p><p>Te paso mis comentarios sobre los plazos. El hito 3 (puesta en marcha) es demasiado optimista: yo daría seis semanas en lugar de cuatro. Lo demás, perfecto.</p><div class=\"sig\"><b>Sofía Marín</b> · Planificación</div>",
            cc = listOf(javier),
            msgIdHeader = ids[1], inReplyTo = ids[0], references = ids.take(1))
        // The user's reply goes to the sent folder and keeps both other participants in To.
        addMessage("m3", acc, "sent", "lic", yo, listOf(javier, sofia), "Re: $subj",
            "Gracias, Sofía. He incorporado tus comentarios de plazos y he reescrito el 4.2 entero…",
            at(2, "11:05"),
            "<p>Gracias, Sofía. He incorporado tus comentarios de plazos y he reescrito el 4.2 entero; ahora el hito 3 tiene seis semanas.</p>" +
                "<p>Javier, ¿le echas un ojo antes del lunes? Va la v4 adjunta.</p>" +
                "<div class=\"sig\">Elena Ruiz<br>Responsable de operaciones · Arenal Logística</div>",
            attachments = listOf(Triple("Oferta_tecnica_v4.docx", DOCX, 2_621_440L)),
            msgIdHeader = ids[2], inReplyTo = ids[1], references = ids.take(2))
        // The time here is the one quoted in the blockquote of the next message.
        addMessage("m4", acc, "inbox", "lic", javier, listOf(yo), "Re: $subj",
            "Recibido, Elena. Lo miro mañana a primera hora y te digo algo.",
            at(1, "20:47"),
            "<p>Recibido, Elena. Lo miro mañana a primera hora y te digo algo. Gracias por el empujón con el 4.2.</p><div class=\"sig\"><b>Javier</b></div>",
            cc = listOf(sofia),
            msgIdHeader = ids[3], inReplyTo = ids[2], references = ids.take(3))
        // Built to show a rich message: a list, a remote logo, three 1×1 pixels, a quoted block,
        // and three attachments whose sizes add to the message size.
        addMessage("m5", acc, "inbox", "lic", javier, listOf(yo), "Re: $subj",
            "Buenos días, Elena: he repasado tus cambios del apartado 4.2 y creo que podemos cerrar la oferta el lunes…",
            at(0, "09:42"),
            "<p>Buenos días, Elena:</p><p>He repasado tus cambios del apartado 4.2 (plan de operaciones en el muelle sur) y creo que podemos cerrar la oferta técnica el lunes. Te adjunto la versión con mis anotaciones y el cronograma revisado.</p>" +
                "<p>Tres cosas antes de enviarla:</p><ul><li>En la tabla 7, los turnos de grúa no cuadran con el cronograma: pone 3 y deberían ser 4 en temporada alta.</li>" +
                "<li>Falta la referencia a la certificación ISO 14001 en el punto 6.1.</li><li>El plano del acceso sur era la versión antigua; te paso el bueno.</li></ul>" +
                "<p>Si te viene bien, lo vemos el lunes a las 10:00 en una llamada corta y lo dejamos listo para la firma.</p>" +
                "<div class=\"sig\">Un saludo,<br><b>Javier Ortega</b><br>Director de proyectos · Consultora Levante<br><img src=\"https://track.consultoralevante.es/sig/logo.png\" alt=\"Consultora Levante\" width=\"120\" height=\"32\"></div>" +
                pixel("t.mailtrack.example") + pixel("px.consultoralevante.es") + pixel("open.hubspot.example") +
                "<blockquote>El vie, 9 oct 2026 a las 20:47, Javier Ortega escribió:<br>" +
                "Recibido, Elena. Lo miro mañana a primera hora y te digo algo.</blockquote>",
            unread = true, flagged = true,
            cc = listOf(sofia),
            attachments = listOf(
                Triple("Oferta_tecnica_v5_JO.docx", DOCX, 2_726_297L),
                Triple("Cronograma_revisado.xlsx", XLSX, 188_416L),
                Triple("Plano_acceso_muelle_sur.pdf", PDF, 8_493_465L),
            ),
            msgIdHeader = ids[4], inReplyTo = ids[3], references = ids.take(4))
    }

    /**
     * A compact description of one incoming conversation. count is the number of messages in the
     * thread, and email, when given, overrides the generated address.
     */
    private data class Simple(
        val key: String, val acc: AccountId, val from: String, val subject: String,
        val preview: String, val day: Int, val time: String, val unread: Boolean = false,
        val att: String? = null, val flag: Boolean = false, val count: Int = 1,
        val pin: Boolean = false, val email: String? = null,
    )

    /**
     * Eleven conversations spread over the three fixed accounts, followed by the single flight
     * message.
     */
    private fun inboxSimple() {
        val lista = listOf(
            Simple("mama", personal, "Carmen Moreno", "Comida del domingo",
                "Hija, al final somos once. Tu tía trae el postre y yo hago el arroz. ¿Puedes traer pan y algo de picar?",
                0, "07:58", unread = true, count = 3, email = "carmen.moreno.l@gmail.com"),
            Simple("lucia", own, "Lucía Fernández", "Presupuesto web para la panadería",
                "Muchas gracias por el presupuesto. Lo hemos estado mirando con mi socio y tenemos un par de dudas sobre el mantenimiento…",
                1, "19:20", att = "Dudas_presupuesto.pdf", flag = true, count = 2,
                email = "lucia@hornolafuente.es"),
            Simple("it", work, "Soporte IT · Arenal", "Mantenimiento programado de la VPN este sábado",
                "El sábado 10 de octubre, de 22:00 a 02:00, la VPN corporativa no estará disponible por una actualización de seguridad.",
                1, "17:05", email = "soporte@$workDomain"),
            Simple("marta", work, "Marta Gil", "Fotos de la jornada de equipo",
                "¡Qué buen día! Os dejo las fotos en la carpeta compartida y aquí van mis tres favoritas 😄",
                1, "16:40", att = "IMG_2041.jpg", count = 4, email = "marta.gil@$workDomain"),
            Simple("pablo", work, "Pablo Navarro", "Reunión semanal: orden del día",
                "1. Estado de la licitación del Puerto. 2. Incidencias del almacén de Ribarroja. 3. Vacaciones de Navidad.",
                1, "10:02", pin = true, email = "pablo.navarro@$workDomain"),
            Simple("gestoria", own, "Gestoría Llorente", "Modelo 303 del tercer trimestre — necesitamos tus facturas",
                "Buenos días, Elena: para presentar el 303 antes del día 20 nos faltan las facturas emitidas de septiembre.",
                3, "09:12", unread = true, flag = true, att = "Requerimiento_303_T3.pdf", email = "consultas@gestoriallorente.es"),
            Simple("ana", personal, "Ana Torres", "Fotos de Lanzarote",
                "Por fin he pasado las fotos del viaje. Hay una tuya en Famara que es para enmarcarla, de verdad.",
                4, "21:30", att = "Famara_atardecer.jpg", count = 4, email = "ana.torres.v@gmail.com"),
            Simple("jorge", work, "Jorge Medina", "Re: Indicadores de entregas del tercer trimestre",
                "Te mando la tabla corregida. El plazo medio de entrega baja a 2,1 días; el dato de agosto estaba duplicado.",
                5, "13:15", att = "Indicadores_T3_v2.pdf", count = 6, email = "jorge.medina@$workDomain"),
            Simple("vecinos", personal, "Administración de fincas Ortiz", "Convocatoria: junta ordinaria de la comunidad, 23 de octubre",
                "Se convoca a los propietarios a la junta ordinaria que se celebrará el jueves 23 de octubre a las 19:30 en el portal.",
                5, "11:40", att = "Convocatoria_junta.pdf", email = "comunidades@fincasortiz.es"),
            Simple("raquel", own, "Raquel Soto", "Factura n.º 2026-118",
                "Te adjunto la factura del diseño de los folletos. Cualquier cosa me dices. ¡Gracias por todo!",
                8, "12:05", att = "Factura_2026-118.pdf", email = "hola@raquelsoto.es"),
            Simple("rrhh", work, "Daniel Prieto", "Bienvenida a la nueva plataforma de RR. HH.",
                "Desde el lunes las solicitudes de vacaciones y los justificantes se gestionan en el nuevo portal del empleado.",
                9, "09:00", email = "daniel.prieto@$workDomain"),
        )
        /**
         * The list order is the order of addition, and therefore the order of sequence numbers.
         */
        lista.forEach(::addSimple)
        brisa()
    }

    /**
     * Expands one Simple into count messages. Earlier messages alternate between the sender and
     * the user, at 10:00 on successively later days back, and the last one is the inbox message
     * described by the Simple.
     */
    private fun addSimple(s: Simple) {
        // Every entry here sets email, so the generated address is only a fallback.
        val from = Address(s.email ?: emailFor(s.from, s.acc), s.from)
        val yo = meAddress(s.acc)
        // The "Re: " prefix is removed so the thread builds its own prefixes. The final message
        // still uses the subject exactly as given.
        val asunto = s.subject.removePrefix("Re: ")
        // Thread: s.count messages alternating self; the inbox shows the last one.
        val ids = (1..s.count).map { "${s.key}-$it@fake.1bmail.invalid" }
        // With count 1 the loop does not run, and the final message has no In-Reply-To and no
        // references.
        for (i in 1 until s.count) {
            // Parity is counted from the end, so the message just before the final one is always
            // the user's reply. For count 3: i 1 is incoming, 2 days back, and i 2 is sent, 1 day
            // back.
            val respuesta = (s.count - i) % 2 == 1
            // Earlier messages are always at least one day older than the final one, so the thread
            // stays in date order.
            val dia = s.day + (s.count - i)
            // Earlier incoming messages are marked answered, and the user's replies are not.
            addMessage("${s.key}-$i", s.acc, if (respuesta) "sent" else "inbox", s.key,
                if (respuesta) yo else from, listOf(if (respuesta) from else yo),
                if (i == 1) asunto else "Re: $asunto",
                if (respuesta)
                    localized(
                        "Perfecto, lo hablamos. Te contesto con lo que me pides.",
                        "Great, let's talk it through. I'll come back to you with what you need.",
                    )
                else localized(
                    "Te escribo por lo que comentamos; dime qué te parece.",
                    "Following up on what we discussed — let me know what you think.",
                ),
                at(dia, "10:00"),
                "<p>${if (respuesta)
                    localized(
                        "Perfecto, lo hablamos. Te contesto con lo que me pides.",
                        "Great, let's talk it through. I'll come back to you with what you need.",
                    )
                    else localized(
                        "Te escribo por lo que comentamos; dime qué te parece.",
                        "Following up on what we discussed — let me know what you think.",
                    )}</p><div class=\"sig\">${localized("Un saludo,", "Best wishes,")}<br><b>${if (respuesta) myName else s.from}</b></div>",
                msgIdHeader = ids[i - 1], inReplyTo = ids.getOrNull(i - 2), references = ids.take(i - 1),
                answered = !respuesta)
        }
        // The body turns a trailing "…" into a full stop, so "…mantenimiento…" ends as
        // "…mantenimiento.". The attachment type comes from the file suffix: .jpg gets 3,355,443
        // bytes and everything else 497,664.
        addMessage(s.key, s.acc, "inbox", s.key, from, listOf(yo),
            s.subject, s.preview, at(s.day, s.time),
            "<p>${esc(s.preview.removeSuffix("…") + (if (s.preview.endsWith("…")) "." else ""))}</p>" +
                "<p>${if (s.acc == work)
                    localized(
                        "Cualquier duda, me dices y lo vemos.",
                        "Any questions, just let me know and we'll go through it.",
                    )
                    else localized(
                        "Ya me cuentas cuando puedas.",
                        "Let me know when you get a chance.",
                    )}</p>" +
                "<div class=\"sig\">${localized("Un saludo,", "Best wishes,")}<br><b>${esc(s.from)}</b></div>",
            unread = s.unread, flagged = s.flag, pinned = s.pin,
            attachments = if (s.att != null) listOf(Triple(s.att,
                when { s.att.endsWith(".jpg") -> JPG; s.att.endsWith(".pdf") -> PDF; else -> "application/octet-stream" },
                if (s.att.endsWith(".jpg")) 3_355_443L else 497_664L)) else emptyList(),
            msgIdHeader = ids.last(), inReplyTo = ids.getOrNull(s.count - 2),
            references = ids.take(s.count - 1))
    }

    /**
     * A newsletter-style HTML message with nested tables, remote images, four pixels, an
     * attachment and a List-Unsubscribe value. It lands unread in the personal inbox.
     */
    private fun brisa() {
        // A single string in which every quote is escaped, so it passes through esc-free. Its
        // plain text is derived by htmlToText.
        val html = "<table width=\"600\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\" style=\"font-family:Arial,sans-serif;border:1px solid #e3e6ea;border-radius:8px\">\n<tr><td style=\"background:#0b4fb0;color:#fff;padding:16px 24px;font-weight:bold;font-size:20px\">BRISA ✈ <img src=\"https://img.vuelabrisa.es/logo.png\" width=\"80\" height=\"24\" alt=\"logo\"></td></tr>\n<tr><td><img src=\"https://img.vuelabrisa.es/promo/canarias-otono.jpg\" width=\"600\" height=\"120\" alt=\"Imagen promocional\"></td></tr>\n<tr><td style=\"padding:24px\"><h3 style=\"margin:0 0 8px\">¡Todo listo para tu viaje, Elena!</h3>\n<div style=\"opacity:.75\">Localizador <b>K7Q2XM</b> · Facturación en línea completada</div>\n<table width=\"100%\" style=\"margin:16px 0\"><tr><td><b style=\"font-size:28px\">MAD</b><br><small>Madrid · T4 · 08:35</small></td><td align=\"right\"><b style=\"font-size:28px\">LPA</b><br><small>Gran Canaria · 10:25 (hora local)</small></td></tr></table>\n<table width=\"100%\"><tr><td>Vuelo<br><b>BR 1432</b></td><td>Fecha<br><b>sáb 17 oct</b></td><td>Asiento<br><b>14C</b></td><td>Puerta<br><b>2 h antes</b></td></tr></table>\n<p style=\"margin-top:20px\"><a href=\"https://www.vuelabrisa.es/tarjeta/K7Q2XM\" style=\"background:#1164cc;color:#fff;padding:10px 18px;border-radius:4px;text-decoration:none\">Ver tarjeta de embarque</a></p></td></tr>\n<tr><td style=\"padding:12px 24px;font-size:11px;color:#6b7280\">Has recibido este correo porque tienes una reserva con Aerolíneas Brisa. <a href=\"https://www.vuelabrisa.es/preferencias\">Gestionar preferencias</a> · <a href=\"https://www.vuelabrisa.es/baja\">Darse de baja</a></td></tr>\n</table>" +
            pixel("open.vuelabrisa.es") + pixel("t.sendgrid.example") + pixel("ad.doubleclick.example") + pixel("px.brisa-analytics.example")
        // The unsubscribe value uses the bracketed URI form that this header expects. No tab is
        // passed, so the inbox default of FOCUSED applies.
        addMessage("brisa", personal, "inbox", "brisa", Address("reservas@vuelabrisa.es", "Aerolíneas Brisa"), listOf(meAddress(personal)),
            "Tu tarjeta de embarque · Madrid → Gran Canaria · 17 oct",
            "Hola, Elena. Ya puedes descargar tu tarjeta de embarque para el vuelo BR 1432 del sábado 17 de octubre…",
            at(0, "08:15"), html, unread = true, attachments = listOf(Triple("Tarjeta_embarque_BR1432.pdf", PDF, 217_088L)),
            listUnsubscribe = "<https://www.vuelabrisa.es/baja>")
    }

    /**
     * Uses the same key, account, date and attachment size as brisa, so the English message lines
     * up with the Spanish one.
     */
    private fun brisaEn() {
        // Structurally the same as the Spanish HTML. Only the text and hosts differ.
        val html = "<table width=\"600\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\" style=\"font-family:Arial,sans-serif;border:1px solid #e3e6ea;border-radius:8px\">\n<tr><td style=\"background:#0b4fb0;color:#fff;padding:16px 24px;font-weight:bold;font-size:20px\">SKYLARK ✈ <img src=\"https://img.flyskylark.co.uk/logo.png\" width=\"80\" height=\"24\" alt=\"logo\"></td></tr>\n<tr><td><img src=\"https://img.flyskylark.co.uk/promo/canaries-autumn.jpg\" width=\"600\" height=\"120\" alt=\"Promotional image\"></td></tr>\n<tr><td style=\"padding:24px\"><h3 style=\"margin:0 0 8px\">You're all set for your trip, Emma!</h3>\n<div style=\"opacity:.75\">Booking reference <b>K7Q2XM</b> · Online check-in complete</div>\n<table width=\"100%\" style=\"margin:16px 0\"><tr><td><b style=\"font-size:28px\">BRS</b><br><small>Bristol · 08:35</small></td><td align=\"right\"><b style=\"font-size:28px\">TFS</b><br><small>Tenerife South · 12:40 (local time)</small></td></tr></table>\n<table width=\"100%\"><tr><td>Flight<br><b>SK 1432</b></td><td>Date<br><b>Sat 17 Oct</b></td><td>Seat<br><b>14C</b></td><td>Gate<br><b>2 h before</b></td></tr></table>\n<p style=\"margin-top:20px\"><a href=\"https://www.flyskylark.co.uk/boarding/K7Q2XM\" style=\"background:#1164cc;color:#fff;padding:10px 18px;border-radius:4px;text-decoration:none\">View boarding pass</a></p></td></tr>\n<tr><td style=\"padding:12px 24px;font-size:11px;color:#6b7280\">You're receiving this email because you have a booking with Skylark Airways. <a href=\"https://www.flyskylark.co.uk/preferences\">Manage preferences</a> · <a href=\"https://www.flyskylark.co.uk/unsubscribe\">Unsubscribe</a></td></tr>\n</table>" +
            pixel("open.flyskylark.co.uk") + pixel("t.sendgrid.example") + pixel("ad.doubleclick.example") + pixel("px.skylark-analytics.example")
        // The key stays "brisa", so the message id is the same in both scenarios.
        addMessage("brisa", personal, "inbox", "brisa", Address("bookings@flyskylark.co.uk", "Skylark Airways"), listOf(meAddress(personal)),
            "Your boarding pass · Bristol → Tenerife · 17 Oct",
            "Hi Emma, your boarding pass for flight SK 1432 on Saturday 17 October is ready to download…",
            at(0, "08:15"), html, unread = true, attachments = listOf(Triple("Boarding_pass_SK1432.pdf", PDF, 217_088L)),
            listUnsubscribe = "<https://www.flyskylark.co.uk/unsubscribe>")
    }

    /**
     * Describes one bulk-sender message. trackers is the number of pixels appended to its HTML.
     */
    private data class OtherSpec(
        val key: String, val acc: AccountId, val from: String, val email: String,
        val subject: String, val preview: String, val day: Int, val time: String,
        val unread: Boolean, val trackers: Int,
    )

    /**
     * Five newsletter-style messages, each its own conversation, all filed under the OTHER tab.
     */
    private fun others() {
        val specs = listOf(
            OtherSpec("n1", personal, "El Boletín del Diseño", "hola@boletindeldiseno.es", "Nº 214 · Tipografía variable sin miedo",
                "Esta semana: cómo elegir ejes, tres casos reales y una lista de fuentes libres para empezar.", 0, "08:01", unread = true, trackers = 6),
            OtherSpec("n2", personal, "Banco Alameda", "avisos@bancoalameda.es", "Tu extracto de septiembre ya está disponible",
                "Consulta los movimientos de tu cuenta terminada en 4821 en la banca en línea.", 1, "12:10", unread = false, trackers = 2),
            OtherSpec("n3", own, "Librería La Tortuga", "novedades@libreriatortuga.es", "Novedades de octubre y club de lectura",
                "Llega el otoño con 12 novedades y la nueva sesión del club: «La península de las casas vacías».", 2, "18:30", unread = true, trackers = 0),
            OtherSpec("n4", personal, "Mercado Fresco", "pedidos@mercadofresco.es", "Tu pedido semanal está en camino",
                "Llegará mañana entre las 9:00 y las 11:00. Puedes seguir al repartidor desde la aplicación.", 3, "15:45", unread = false, trackers = 0),
            OtherSpec("n5", work, "Cámara de Comercio", "eventos@camaravalencia-ejemplo.es", "Jornada: digitalización de la logística portuaria",
                "Inscripción abierta para la jornada del 29 de octubre. Plazas limitadas.", 5, "08:20", unread = false, trackers = 0),
        )
        /**
         * The sender's domain is reused for the links, the pixel hosts and the unsubscribe
         * targets.
         */
        specs.forEach { s ->
            val d = s.email.substringAfter('@')
            // A trackers value of 0 gives the empty range 1..0 and so no pixels. A value of 2 adds
            // hosts "t1." and "t2." before the domain.
            addMessage(s.key, s.acc, "inbox", s.key, Address(s.email, s.from), listOf(meAddress(s.acc)),
                s.subject, s.preview, at(s.day, s.time),
                "<p>${esc(s.preview)}</p><p><a href=\"https://www.$d/web\">Leer en el navegador</a> · <a href=\"https://www.$d/novedades\">Ver todas las novedades</a></p>" +
                    "<p style=\"color:#636A74;font-size:12px\">Recibes este correo porque te suscribiste en nuestra web.</p>" +
                    (1..s.trackers).joinToString("") { pixel("t$it.$d") },
                unread = s.unread, tab = InboxTab.OTHER, listUnsubscribe = "<mailto:baja@$d>, <https://www.$d/baja>")
        }
    }

    /**
     * The English counterpart of others(). It keeps the same keys, accounts, days, times, unread
     * flags and tracker counts.
     */
    private fun othersEn() {
        val specs = listOf(
            OtherSpecEn("n1", personal, "The Design Letter", "hello@thedesignletter.co.uk", "No. 214 · Variable fonts without fear",
                "This week: how to choose axes, three real-world cases and a list of free fonts to get started.", 0, "08:01", unread = true, trackers = 6),
            OtherSpecEn("n2", personal, "Alder Bank", "alerts@alderbank.co.uk", "Your September statement is ready",
                "View the transactions on your account ending 4821 in online banking.", 1, "12:10", unread = false, trackers = 2),
            OtherSpecEn("n3", own, "Marlow Books", "news@marlowbooks.co.uk", "October new releases and book club",
                "Autumn brings 12 new titles and the next book club session: “The Quiet Harbour”.", 2, "18:30", unread = true, trackers = 0),
            OtherSpecEn("n4", personal, "Fresh Market", "orders@freshmarket-example.co.uk", "Your weekly order is on its way",
                "It arrives tomorrow between 9:00 and 11:00. You can follow the driver in the app.", 3, "15:45", unread = false, trackers = 0),
            OtherSpecEn("n5", work, "Chamber of Commerce", "events@chamber-example.co.uk", "Event: digitising port logistics",
                "Registration is open for the event on 29 October. Places are limited.", 5, "08:20", unread = false, trackers = 0),
        )
        // Same handling as in others(): the domain is taken from the sender address.
        specs.forEach { s ->
            val d = s.email.substringAfter('@')
            // Only the link text and the unsubscribe paths differ from the Spanish version.
            addMessage(s.key, s.acc, "inbox", s.key, Address(s.email, s.from), listOf(meAddress(s.acc)),
                s.subject, s.preview, at(s.day, s.time),
                "<p>${esc(s.preview)}</p><p><a href=\"https://www.$d/web\">View in your browser</a> · <a href=\"https://www.$d/news\">See all the news</a></p>" +
                    "<p style=\"color:#636A74;font-size:12px\">You're receiving this email because you signed up on our website.</p>" +
                    (1..s.trackers).joinToString("") { pixel("t$it.$d") },
                unread = s.unread, tab = InboxTab.OTHER, listUnsubscribe = "<mailto:unsubscribe@$d>, <https://www.$d/unsubscribe>")
        }
    }

    /**
     * Has the same fields as OtherSpec.
     */
    private data class OtherSpecEn(
        val key: String, val acc: AccountId, val from: String, val email: String,
        val subject: String, val preview: String, val day: Int, val time: String,
        val unread: Boolean, val trackers: Int,
    )

    /**
     * Adds one sent message and two drafts. The drafts carry the draft flag and land in each
     * account's drafts folder.
     */
    private fun sentAndDrafts() {
        val lucia = Address("lucia@hornolafuente.es", "Lucía Fernández")
        /**
         * Shares the conversation key "lucia" with the Simple entry in the own account, so this
         * offer joins that thread's conversation. Its header id is set explicitly rather than
         * derived from the key.
         */
        addMessage("s2", own, "sent", "lucia", meAddress(own), listOf(lucia),
            "Presupuesto web para la panadería",
            "Hola, Lucía: te adjunto el presupuesto que hablamos. Incluye diseño, tienda sencilla y un año de mantenimiento.",
            at(4, "17:30"),
            "<p>Hola, Lucía: te adjunto el presupuesto que hablamos. Incluye diseño, tienda sencilla y un año de mantenimiento.</p><div class=\"sig\">Elena Ruiz · elenaruiz.es</div>",
            attachments = listOf(Triple("Presupuesto_web_Horno_La_Fuente.pdf", PDF, 312_000L)),
            msgIdHeader = "s2@elenaruiz.es")
        /**
         * A draft due today at 09:50, in a conversation of its own.
         */
        addMessage("d1", work, "drafts", "draft-reunion", meAddress(work),
            listOf(Address("sofia.marin@arenal-logistica.es", "Sofía Marín")),
            "Reunión de cierre de la oferta — lunes 12",
            "Hola, Sofía: ¿te viene bien el lunes a las 10:00 para cerrar la oferta con Javier?",
            at(0, "09:50"), "<p>Hola, Sofía: ¿te viene bien el lunes a las 10:00 para cerrar la oferta con Javier?</p>",
            draft = true)
        /**
         * An empty recipient list, so its threading participants contain only the sender.
         */
        addMessage("d2", personal, "drafts", "draft-maleta", meAddress(personal), emptyList(),
            "Lista para Gran Canaria",
            "Bañador, crema, cargador, tarjeta de embarque impresa…",
            at(1, "22:10"), "<p>Bañador, crema, cargador, tarjeta de embarque impresa…</p>",
            draft = true)
    }

    /**
     * The English counterpart of sentAndDrafts, with the same keys, accounts and dates.
     */
    private fun sentAndDraftsEn() {
        val lucy = Address("lucy@thecornerloaf.co.uk", "Lucy Fenwick")
        // Keeps the conversation key "lucia" so it joins the same thread as the Spanish version.
        addMessage("s2", own, "sent", "lucia", meAddress(own), listOf(lucy),
            "Website quote for the bakery",
            "Hi Lucy, here's the quote we talked about. It covers design, a simple online shop and a year of maintenance.",
            at(4, "17:30"),
            "<p>Hi Lucy, here's the quote we talked about. It covers design, a simple online shop and a year of maintenance.</p><div class=\"sig\">Emma Clarke · emmaclarke.co.uk</div>",
            attachments = listOf(Triple("Website_quote_The_Corner_Loaf.pdf", PDF, 312_000L)),
            msgIdHeader = "s2@emmaclarke.co.uk")
        // The recipient uses the shared work domain, which here is the English one.
        addMessage("d1", work, "drafts", "draft-reunion", meAddress(work),
            listOf(Address("sophie.marsh@$workDomain", "Sophie Marsh")),
            "Proposal sign-off meeting — Monday 12th",
            "Hi Sophie, does Monday at 10:00 work for signing off the proposal with James?",
            at(0, "09:50"), "<p>Hi Sophie, does Monday at 10:00 work for signing off the proposal with James?</p>",
            draft = true)
        // Again has no recipients. The draft flag is set as in the Spanish version.
        addMessage("d2", personal, "drafts", "draft-maleta", meAddress(personal), emptyList(),
            "Packing list for Tenerife",
            "Swimsuit, sun cream, charger, printed boarding pass…",
            at(1, "22:10"), "<p>Swimsuit, sun cream, charger, printed boarding pass…</p>",
            draft = true)
    }

    /**
     * Must keep the same keys, accounts, days, times, counts and flags as inboxSimple, so ids and
     * thread shapes match between scenarios.
     */
    private fun inboxSimpleEn() {
        val lista = listOf(
            Simple("mama", personal, "Margaret Clarke", "Sunday lunch",
                "Love, there'll be eleven of us in the end. Your aunt is bringing pudding and I'm doing the roast. Could you bring some bread and nibbles?",
                0, "07:58", unread = true, count = 3, email = "margaret.clarke.h@gmail.com"),
            Simple("lucia", own, "Lucy Fenwick", "Website quote for the bakery",
                "Thanks so much for the quote. My business partner and I have been going through it and we have a couple of questions about maintenance…",
                1, "19:20", att = "Quote_questions.pdf", flag = true, count = 2,
                email = "lucy@thecornerloaf.co.uk"),
            Simple("it", work, "IT Support · Northgate", "Scheduled VPN maintenance this Saturday",
                "On Saturday 10 October, from 22:00 to 02:00, the company VPN will be unavailable for a security update.",
                1, "17:05", email = "itsupport@$workDomain"),
            Simple("marta", work, "Megan Hughes", "Photos from the team day",
                "What a day! I've put the photos in the shared folder, and here are my three favourites 😄",
                1, "16:40", att = "IMG_2041.jpg", count = 4, email = "megan.hughes@$workDomain"),
            Simple("pablo", work, "Paul Bennett", "Weekly meeting: agenda",
                "1. Southmere Port tender status. 2. Issues at the Riverside warehouse. 3. Christmas holidays.",
                1, "10:02", pin = true, email = "paul.bennett@$workDomain"),
            Simple("gestoria", own, "Hollis & Co Accountants", "Q3 VAT return — we need your invoices",
                "Good morning Emma, to file your VAT return before the 20th we still need your September sales invoices.",
                3, "09:12", unread = true, flag = true, att = "VAT_Q3_request.pdf", email = "hello@hollisaccountants.co.uk"),
            Simple("ana", personal, "Anna Price", "Photos from Cornwall",
                "I've finally sorted the holiday photos. There's one of you at the cove that deserves a frame, honestly.",
                4, "21:30", att = "Cove_sunset.jpg", count = 4, email = "anna.price.v@gmail.com"),
            Simple("jorge", work, "George Mitchell", "Re: Q3 delivery KPIs",
                "Here's the corrected table. Average delivery time drops to 2.1 days; the August figure had been counted twice.",
                5, "13:15", att = "KPIs_Q3_v2.pdf", count = 6, email = "george.mitchell@$workDomain"),
            Simple("vecinos", personal, "Oakfield Residents' Association", "Notice: annual general meeting, 23 October",
                "All residents are invited to the AGM on Thursday 23 October at 7:30 pm in the community room.",
                5, "11:40", att = "AGM_notice.pdf", email = "committee@oakfieldresidents.org.uk"),
            Simple("raquel", own, "Rachel Stone", "Invoice no. 2026-118",
                "Attached is the invoice for the leaflet design. Let me know if you need anything — and thanks for everything!",
                8, "12:05", att = "Invoice_2026-118.pdf", email = "hello@rachelstone.design"),
            Simple("rrhh", work, "Daniel Shaw", "Welcome to the new HR platform",
                "From Monday, holiday requests and absence notes are handled in the new employee portal.",
                9, "09:00", email = "daniel.shaw@$workDomain"),
        )
        // The same order as the Spanish list, so sequence numbers match.
        lista.forEach(::addSimple)
        brisaEn()
    }

    /**
     * The English tender thread, with the same five-message structure, dates and attachment sizes
     * as licThread.
     */
    private fun licThreadEn() {
        val james = Address("jwhitfield@whitfieldhale.co.uk", "James Whitfield")
        val sophie = Address("sophie.marsh@$workDomain", "Sophie Marsh")
        val yo = meAddress(work)
        val acc = work
        val subj = "Southmere Port tender — technical proposal review"
        // Unlike the Spanish version, the header domain comes from workDomain.
        val ids = (1..5).map { "lic-m$it@$workDomain" }
        // The first message is sent by the user and carries no reply headers.
        addMessage("m1", acc, "sent", "lic", yo, listOf(james, sophie), subj,
            "Hi both, here's v3 of the technical proposal for the Southmere Port tender…",
            at(4, "18:12"),
            "<p>Hi both,</p><p>Here's v3 of the technical proposal for the Southmere Port tender. Submissions close on 16 October at 2 pm. Could you review it before Thursday?</p>" +
                "<div class=\"sig\">Emma Clarke<br>Operations Manager · Northgate Freight</div>",
            attachments = listOf(Triple("Technical_proposal_v3.docx", DOCX, 2_516_582L)),
            msgIdHeader = ids[0])
        addMessage("m2", acc, "inbox", "lic", sophie, listOf(yo), "Re: $subj",
            "Hi Emma, here are my comments on the timeline. Milestone 3 (go-live) looks too optimistic…",
            at(3, "09:30"),
            "<p>Hi Emma,</p><p>Here are my comments on the timeline. Milestone 3 (go-live) looks too optimistic: I'd give it six weeks rather than four. Everything else looks great.</p><div class=\"sig\"><b>Sophie Marsh</b> · Planning</div>",
            cc = listOf(james),
            msgIdHeader = ids[1], inReplyTo = ids[0], references = ids.take(1))
        addMessage("m3", acc, "sent", "lic", yo, listOf(james, sophie), "Re: $subj",
            "Thanks, Sophie. I've worked in your timeline comments and rewritten section 4.2…",
            at(2, "11:05"),
            "<p>Thanks, Sophie. I've worked in your timeline comments and rewritten section 4.2 from scratch; milestone 3 now has six weeks.</p>" +
                "<p>James, could you take a look before Monday? v4 attached.</p>" +
                "<div class=\"sig\">Emma Clarke<br>Operations Manager · Northgate Freight</div>",
            attachments = listOf(Triple("Technical_proposal_v4.docx", DOCX, 2_621_440L)),
            msgIdHeader = ids[2], inReplyTo = ids[1], references = ids.take(2))
        addMessage("m4", acc, "inbox", "lic", james, listOf(yo), "Re: $subj",
            "Got it, Emma. I'll look at it first thing tomorrow and get back to you.",
            at(1, "20:47"),
            "<p>Got it, Emma. I'll look at it first thing tomorrow and get back to you. Thanks for pushing 4.2 forward.</p><div class=\"sig\"><b>James</b></div>",
            cc = listOf(sophie),
            msgIdHeader = ids[3], inReplyTo = ids[2], references = ids.take(3))
        // The newest message of the thread, unread and flagged, with three attachments. Its quoted
        // block repeats the text of m4.
        addMessage("m5", acc, "inbox", "lic", james, listOf(yo), "Re: $subj",
            "Morning Emma, I've been through your changes to section 4.2 and I think we can close the proposal on Monday…",
            at(0, "09:42"),
            "<p>Morning Emma,</p><p>I've been through your changes to section 4.2 (south dock operations plan) and I think we can close the technical proposal on Monday. I've attached the version with my notes and the revised schedule.</p>" +
                "<p>Three things before we send it:</p><ul><li>In table 7, the crane shifts don't match the schedule: it says 3 and it should be 4 in peak season.</li>" +
                "<li>The reference to the ISO 14001 certification is missing from section 6.1.</li><li>The south access plan was the old version; I'll send you the right one.</li></ul>" +
                "<p>If it suits you, let's have a quick call on Monday at 10:00 and get it ready to sign.</p>" +
                "<div class=\"sig\">Kind regards,<br><b>James Whitfield</b><br>Project Director · Whitfield &amp; Hale Consulting<br><img src=\"https://track.whitfieldhale.co.uk/sig/logo.png\" alt=\"Whitfield &amp; Hale\" width=\"120\" height=\"32\"></div>" +
                pixel("t.mailtrack.example") + pixel("px.whitfieldhale.co.uk") + pixel("open.hubspot.example") +
                "<blockquote>On Fri, 9 Oct 2026 at 20:47, James Whitfield wrote:<br>" +
                "Got it, Emma. I'll look at it first thing tomorrow and get back to you.</blockquote>",
            unread = true, flagged = true,
            cc = listOf(sophie),
            attachments = listOf(
                Triple("Technical_proposal_v5_JW.docx", DOCX, 2_726_297L),
                Triple("Revised_schedule.xlsx", XLSX, 188_416L),
                Triple("South_access_plan.pdf", PDF, 8_493_465L),
            ),
            msgIdHeader = ids[4], inReplyTo = ids[3], references = ids.take(4))
    }

    /**
     * Adds junk mail: two messages in the work account and twelve in the personal account, using
     * keys "j0", "j1" and so on. Each is its own "junk-i" conversation.
     */
    private fun junk() {
        // Twelve subjects in both languages, picked by i modulo 12.
        val asuntos = if (english) listOf(
            "Congratulations! You've been selected", "Final notice: your parcel is being held",
            "Earn money from home", "Exclusive offer, today only",
            "Verify your account immediately", "Your outstanding invoice",
            "90% off designer watches", "Unclaimed prize waiting for you",
            "Confirm your bank details", "Loan approved, no paperwork",
            "Writing to you from abroad", "You've won an iPhone",
        ) else listOf(
            "¡Enhorabuena! Has sido seleccionada", "Último aviso: tu paquete está retenido",
            "Gana dinero desde casa", "Oferta exclusiva solo hoy",
            "Verifica tu cuenta inmediatamente", "Tu factura pendiente",
            "Descuento del 90 % en relojes", "Premio pendiente de reclamar",
            "Confirma tus datos bancarios", "Préstamo aprobado sin papeles",
            "Te escribo desde el extranjero", "Has ganado un iPhone",
        )
        // The counts must stay at 50 or below. The minutes are 10 + i, and "03:60" would fail to
        // parse.
        listOf(work to 2, personal to 12).forEach { (acc, n) ->
            repeat(n) { i ->
                addMessage("j$i", acc, "junk", "junk-$i",
                    Address(localized("promo$i@spam-ejemplo.invalid", "promo$i@spam-example.invalid"), localized("Promociones $i", "Promotions $i")),
                    listOf(meAddress(acc)),
                    asuntos[i % asuntos.size],
                    localized(
                        "Este mensaje se ha clasificado como correo no deseado.",
                        "This message was classified as junk.",
                    ),
                    at(i % 6, "03:${10 + i}"),
                    localized(
                        "<p>Este mensaje se ha clasificado como correo no deseado.</p>",
                        "<p>This message was classified as junk.</p>",
                    ))
            }
        }
    }

    /**
     * Holds the constants shared by the scenario builders and the defaults for the reference day,
     * zone and clock.
     */
    companion object {
        /**
         * myName chooses between these two names, and so does each identity's display name.
         */
        const val ME = "Elena Ruiz"
        const val ME_EN = "Emma Clarke"

        /**
         * Standard MIME types for Word and Excel Open XML files, used when attachments are
         * created.
         */
        const val DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        const val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        /**
         * Also the type chosen for attachment files ending in .pdf in addSimple.
         */
        const val PDF = "application/pdf"
        const val JPG = "image/jpeg"

        /** Saturday, 10 Oct 2026: the mockup's reference day. */
        val MOCKUP_TODAY: LocalDate = LocalDate.of(2026, 10, 10)
        /**
         * at() and mockupClock both use this zone by default, so "today" and "now" agree when the
         * defaults are kept.
         */
        val MOCKUP_ZONE: ZoneId = ZoneId.of("Europe/Madrid")

        /** Fixed clock at the mockup's "now" = today 11:00 in [MOCKUP_ZONE]. */
        fun mockupClock(): Clock =
            Clock.fixed(ZonedDateTime.of(MOCKUP_TODAY, LocalTime.of(11, 0), MOCKUP_ZONE).toInstant(),
                MOCKUP_ZONE)

        /**
         * Block-ending tags become newlines, then all other tags are removed. Images and their alt
         * text therefore vanish. Only &nbsp;, &lt;, &gt; and &amp; are decoded. &amp; goes last,
         * so "&amp;lt;" ends as "&lt;", not "<".
         */
        fun htmlToText(html: String): String {
            // For example, "<p>a</p><p>b</p>" becomes "a\nb\n" and then "a\nb". The tag pattern
            // removes anything between angle brackets.
            val conBloques = html
                .replace(Regex("(?i)<br\\s*/?>|</p>|</li>|</div>|</tr>"), "\n")
                .replace(Regex("<[^>]+>"), "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
            // Each line is trimmed, and runs of three or more newlines become one blank line. For
            // example, "a\n\n\n\nb" becomes "a\n\nb".
            return conBloques.lines().joinToString("\n") { it.trim() }.replace(Regex("\n{3,}"), "\n\n").trim()
        }
    }
}
