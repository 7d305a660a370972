/*
 * Keeps six sample quick-reply templates, in Spanish or English depending on the constructor flag,
 * plus a chosen home account, all in memory. Each is held in a MutableStateFlow and exposed
 * read-only. save, delete and markUsed rewrite the list through update, so collectors of templates
 * see every change, and setHomeAccount does the same for homeAccount. refresh and
 * importFromOtherAccounts change no state.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.Template
import com.zaldera.mail.core.api.TemplateService
import com.zaldera.mail.core.model.AccountId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * An in-memory [TemplateService] with sample quick-reply templates for the demo build.
 * Provides two preview languages — Spanish and English.
 */
class FakeTemplateService(english: Boolean) : TemplateService {

    /**
     * The english parameter shadows the constructor flag, so every call passes that flag back in
     * explicitly.
     */
    private fun t(es: String, en: String, english: Boolean) = if (english) en else es

    /**
     * The seed list is already in descending order of uses (23 down to 4), the order markUsed
     * restores. save and delete keep whatever order is current.
     */
    private val list = MutableStateFlow(
        listOf(
            Template(
                "t1", t("Seguimiento del presupuesto", "Quote follow-up", english),
                t("Seguimiento del presupuesto", "Following up on the quote", english),
                t(
                    "<p>Hola {first_name},</p><p>Espero que todo vaya bien. Quería saber si has podido ver el presupuesto " +
                        "que te envié el {date-8d}. Te lo explico encantada en una llamada corta: ¿te va bien " +
                        "{?Día y hora}?</p><p>Un saludo,<br>{my_first_name}</p>",
                    "<p>Hi {first_name},</p><p>I hope all is well. I wanted to check whether you'd had a chance to look " +
                        "at the quote I sent on {date-8d}. Happy to walk you through it on a short call — would " +
                        "{?Day and time} suit you?</p><p>Best wishes,<br>{my_first_name}</p>",
                    english
                ),
                uses = 23
            ),
            Template(
                "t2", t("Propuesta de reunión", "Meeting proposal", english), null,
                t("<p>Hola {first_name}:</p><p>¿Nos vemos el {weekday+2}? Propongo media hora por videollamada.</p><p>{my_first_name}</p>",
                  "<p>Hi {first_name},</p><p>Shall we meet on {weekday+2}? I suggest half an hour on a video call.</p><p>{my_first_name}</p>",
                  english),
                AccountId("work"), uses = 17
            ),
            Template(
                "t3", t("Factura adjunta", "Invoice attached", english),
                t("Factura {?Número}", "Invoice {?Number}", english),
                t("<p>Hola {first_name}:</p><p>Te adjunto la factura de este mes. Gracias de nuevo.</p><p>{my_name}</p>",
                  "<p>Hi {first_name},</p><p>Please find this month's invoice attached. Thanks again.</p><p>{my_name}</p>",
                  english),
                AccountId("own"), listOf("Invoice.pdf"),
                uses = 11
            ),
            Template(
                "t4", t("Gracias — recibido", "Thanks — received", english), null,
                t("<p>Gracias, {first_name}. Recibido; te digo algo en cuanto lo revise.</p>",
                  "<p>Thanks, {first_name}. Received — I'll get back to you once I've had a look.</p>",
                  english),
                uses = 9
            ),
            Template(
                "t5", t("Aviso de retraso en la entrega", "Delivery delay notice", english),
                t("Retraso en su entrega", "Delay to your delivery", english),
                t("<p>Hola {first_name}:</p><p>Su entrega llegará el {weekday+3}. Disculpe las molestias.</p>",
                  "<p>Hi {first_name},</p><p>Your delivery will now arrive on {weekday+3}. Sorry for the inconvenience.</p>",
                  english),
                AccountId("work"), uses = 6
            ),
            Template(
                "t6", t("Vuelvo el lunes", "Back on Monday", english), null,
                t("<p>Gracias por tu correo. Estoy fuera hasta el {weekday+1} y te contesto entonces.</p>",
                  "<p>Thanks for your email. I'm away until {weekday+1} and will reply then.</p>",
                  english),
                uses = 4
            ),
        )
    )
    override val templates: StateFlow<List<Template>> = list.asStateFlow()

    /**
     * Starts on AccountId("own"). It is held as non-null but exposed as nullable through
     * homeAccount.
     */
    private val home = MutableStateFlow(AccountId("own"))
    override val homeAccount: StateFlow<AccountId?> = home.asStateFlow()

    /**
     * Nothing to reload, because the templates exist only in this object's memory.
     */
    override suspend fun refresh() = Unit

    override suspend fun save(template: Template): Template {
        // An empty id marks a new template, which gets "t" followed by System.nanoTime(). A
        // non-empty id is kept as given.
        val stored = template.copy(id = if (template.id.isEmpty()) "t${System.nanoTime()}" else template.id)
        // A matching id is replaced in place, keeping its position. Otherwise the template is
        // appended, so saving a new one puts it after "t6" whatever its uses count.
        list.update { l ->
            if (l.any { it.id == stored.id }) l.map { if (it.id == stored.id) stored else it } else l + stored
        }
        // Returns the stored copy so the caller learns any generated id.
        return stored
    }

    /**
     * An id that matches nothing leaves the list contents unchanged.
     */
    override suspend fun delete(id: String) = list.update { it.filterNot { t -> t.id == id } }

    /**
     * The list is re-sorted by uses, descending, and the sort is stable, so ties keep their
     * current order. For example, marking "t6" (4) five times gives 9, still after "t4" (9); a
     * sixth mark gives 10, moving it just above "t4".
     */
    override suspend fun markUsed(id: String) = list.update { l ->
        l.map { if (it.id == id) it.copy(uses = it.uses + 1) else it }.sortedByDescending { it.uses }
    }

    override suspend fun setHomeAccount(id: AccountId) {
        // StateFlow skips emission when the new id equals the current one.
        home.value = id
    }

    /**
     * Returns the count of imported templates, here always zero.
     */
    override suspend fun importFromOtherAccounts(): Int {
        // Demo: nothing to bring over.
        return 0
    }
}
