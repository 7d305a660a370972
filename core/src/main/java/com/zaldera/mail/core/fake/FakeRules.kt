/*
 * Builds a RuleService over the fake mail store with four demo rules and one filter-source entry,
 * using Spanish or English names and match words. Account emails and folder server ids come from
 * the current repository and store values when create runs, with fallbacks, so rules are still
 * produced if accounts or folders are not loaded yet. When the onebmail.fakeRules property is
 * none, the runner gets an empty rule list instead.
 */
package com.zaldera.mail.core.fake

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.rules.MailRule
import com.zaldera.mail.core.rules.RuleAction
import com.zaldera.mail.core.rules.RuleActionType
import com.zaldera.mail.core.rules.RuleCondition
import com.zaldera.mail.core.rules.RuleField
import com.zaldera.mail.core.rules.RuleOp
import com.zaldera.mail.core.rules.RuleRunner
import com.zaldera.mail.core.rules.RuleService
import com.zaldera.mail.core.rules.StoreRuleData
import com.zaldera.mail.core.rules.TbAccountFilters
import com.zaldera.mail.core.rules.ThunderbirdFilterSource
import java.time.Clock

object FakeRules {
    fun create(
        store: FakeMailStore,
        accounts: AccountRepository,
        clock: Clock,
        english: Boolean,
    ): RuleService {
        // Returns the English text when english is set and the Spanish text otherwise; it is used
        // for rule names, categories and match words.
        fun pick(es: String, en: String) = if (english) en else es
        val list = accounts.accounts.value
        fun email(id: String): String = list.firstOrNull { it.id.value == id }?.email?.lowercase() ?: "$id@example.com"
        val own = email("own")
        val work = email("work")
        val personal = email("personal")
        // Store folder ids take the form account:local, so folderServer("work", "puerto") looks up
        // work:puerto and returns its serverId. It returns the plain local name when there is no
        // such folder or no serverId.
        fun folderServer(account: String, local: String): String =
            store.state.value.folders.values.firstOrNull { it.id.value == "$account:$local" }?.serverId ?: local

        // Only the tender rule sets matchAll to false. Only the accountant rule sets stop and has
        // an exception, which is on FROM_ME. The receipts rule is built disabled.
        val rules = listOf(
            MailRule(
                id = "acc", name = pick("Gestoría — facturas e IVA", "Accountant — invoices and VAT"),
                accounts = listOf(own),
                conditions = listOf(
                    RuleCondition(RuleField.FROM, RuleOp.CONTAINS, "@ledgerhouse.example"),
                    RuleCondition(RuleField.SUBJECT, RuleOp.HAS_ANY, values = listOf(pick("factura", "invoice"), pick("IVA", "VAT"))),
                ),
                exceptions = listOf(RuleCondition(RuleField.FROM_ME, RuleOp.YES)),
                actions = listOf(
                    RuleAction(RuleActionType.MOVE, account = own, folder = folderServer("own", "clientes")),
                    RuleAction(RuleActionType.FLAG),
                ),
                stop = true,
            ),
            MailRule(
                id = "tender", name = pick("Licitación a la carpeta del proyecto", "Tender mail to the project folder"),
                accounts = listOf(work), matchAll = false,
                conditions = listOf(
                    // subject OR body
                    RuleCondition(RuleField.SUBJECT, RuleOp.CONTAINS, pick("Puerto", "Southmere")),
                    RuleCondition(RuleField.BODY, RuleOp.CONTAINS, pick("Puerto", "Southmere")),
                ),
                actions = listOf(
                    RuleAction(RuleActionType.MOVE, account = work, folder = folderServer("work", "puerto")),
                    RuleAction(RuleActionType.CATEGORY, value = pick("Licitación", "Tender")),
                ),
            ),
            MailRule(
                id = "big", name = pick("Adjuntos grandes", "Big attachments"),
                accounts = listOf(work, personal, own),
                conditions = listOf(
                    RuleCondition(RuleField.SIZE, RuleOp.GREATER, "10485760"), // >10 MB
                    RuleCondition(RuleField.SENDER_KNOWN, RuleOp.NO),
                ),
                actions = listOf(
                    RuleAction(RuleActionType.CATEGORY, value = pick("Grande", "Large")),
                    RuleAction(RuleActionType.NO_NOTIFY),
                ),
            ),
            MailRule(
                id = "receipts", name = pick("Recibos al Archivo", "Receipts to Archive"),
                enabled = false, accounts = listOf(personal),
                conditions = listOf(
                    RuleCondition(RuleField.FROM, RuleOp.HAS_ANY, values = listOf(pick("recibo", "receipt"), pick("pedido", "order"), "noreply")),
                    RuleCondition(RuleField.AGE_DAYS, RuleOp.GREATER, "30"),
                ),
                actions = listOf(RuleAction(RuleActionType.ARCHIVE)),
            ),
        )
        // Un filtro de Thunderbird realista
        val tb = object : ThunderbirdFilterSource {
            // The single account entry holds the text of two filters. Each filter starts at its
            // name line and is followed by its enabled, type, action and condition lines, and
            // quotes inside a condition are escaped.
            override suspend fun read() = 1 to listOf(
                TbAccountFilters(
                    host = "imap.example.com",
                    user = "emma",
                    emails = listOf(own),
                    text =
                        "version=\"9\"\n" +
                        "name=\"${pick("Boletines", "Newsletters")}\"\n" +
                        "enabled=\"yes\"\n" +
                        "type=\"17\"\n" +
                        "action=\"Mark read\"\n" +
                        "condition=\"AND (\\\"List-Id\\\",contains,news)\"\n" +
                        "name=\"${pick("Reenviar a la asistente", "Forward to assistant")}\"\n" +
                        "enabled=\"yes\"\n" +
                        "type=\"17\"\n" +
                        "action=\"Forward\"\n" +
                        "actionValue=\"assistant@example.com\"\n" +
                        "condition=\"AND (subject,contains,urgent)\"\n",
                ),
            )
        }
        // The three unnamed nulls are positional arguments between ops and the named clock.
        // lastOkDays has entries for acc, tender and big only, so receipts has none.
        return RuleRunner(
            data = StoreRuleData(
                accounts, store, null, null, FakeCorrespondentLookup(store),
            ),
            ops = FakeOperationQueue(store, clock),
            null,
            null,
            null,
            clock = clock,
            filterSource = tb,
            rules = if (System.getProperty("onebmail.fakeRules") == "none") emptyList() else rules,
            lastOkDays = mapOf("acc" to 14, "tender" to 31, "big" to 6),
        )
    }
}
