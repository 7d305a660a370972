package com.zaldera.mail.core.rules

import com.zaldera.mail.core.fake.FakeAccountRepository
import com.zaldera.mail.core.fake.FakeCorrespondentLookup
import com.zaldera.mail.core.fake.FakeData
import com.zaldera.mail.core.fake.FakeMailStore
import com.zaldera.mail.core.fake.FakeOperationQueue
import com.zaldera.mail.core.fake.FakeSecretVault
import com.zaldera.mail.core.importer.RealThunderbirdImporter
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MessageSummary
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class RuleRunnerTest {

    private val data = FakeData()
    private val store = FakeMailStore(data)
    private val accounts = FakeAccountRepository(data.accounts)
    private val dir: Path = Files.createTempDirectory("rules")

    private fun runner(filters: ThunderbirdFilterSource? = null) = RuleRunner(
        data = StoreRuleData(accounts, store, null, null, FakeCorrespondentLookup(store)),
        ops = FakeOperationQueue(store, FakeData.mockupClock()),
        snooze = null,
        persistFile = dir.resolve("rules.json").toFile(),
        stateFile = File(dir.toFile(), "rules-state.json"),
        clock = FakeData.mockupClock(),
        filterSource = filters,
    )

    @Test
    fun `a saved rule finds its mail, moves and flags it, and the move can be undone`() = runBlocking {
        val account = data.accounts.first()
        val inbox = data.folders.first { it.accountId == account.id && it.role == FolderRole.INBOX }
        val archive = data.folders.first { it.accountId == account.id && it.role == FolderRole.ARCHIVE }
        val mail = store.state.value.messages.values.first { it.folderId == inbox.id }
        val rules = runner()
        val saved = rules.save(
            MailRule(
                id = "", name = "From one sender",
                accounts = listOf(account.email),
                conditions = listOf(RuleCondition(RuleField.FROM, RuleOp.CONTAINS, mail.from.email)),
                actions = listOf(RuleAction(RuleActionType.MOVE, folder = archive.serverId), RuleAction(RuleActionType.FLAG)),
            ),
        )
        assertEquals(listOf(saved), runner().rules.value, "rules.json keeps the rule")

        val found = rules.test(saved, days = 3650).matches
        assertTrue(mail.id in found.map { it.id })
        assertTrue(found.all { it.from.email == mail.from.email })
        val applied = rules.applyNow(saved, found)
        store.state.value.messages.getValue(mail.id).let {
            assertEquals(archive.id, it.folderId)
            assertTrue(it.flags.flagged)
        }
        assertEquals(found.size, rules.runsThisMonth.value[saved.id])
        assertTrue(rules.undo(applied))
        assertEquals(inbox.id, store.state.value.messages.getValue(mail.id).folderId)

        // Without Pro the rules stay still on new mail.
        assertNull(rules.onNewMail(account.id, listOf(mail)))
    }

    @Test
    fun `a rule for every account moves each account's mail within that account`() = runBlocking {
        val inboxes = data.folders.filter { it.role == FolderRole.INBOX }.associateBy { it.accountId }
        val mails = store.state.value.messages.values.filter { it.folderId != inboxes[it.accountId]?.id }
            .distinctBy { it.accountId }.take(2)
        assertEquals(2, mails.size)
        val rules = runner()
        val rule = rules.save(MailRule(id = "", name = "Back to the inbox", actions = listOf(RuleAction(RuleActionType.MOVE, folder = "INBOX"))))
        rules.applyNow(rule, mails)
        mails.forEach { assertEquals(inboxes.getValue(it.accountId).id, store.state.value.messages.getValue(it.id).folderId) }
    }

    @Test
    fun `a rules file that can't be read is kept before the next save`() = runBlocking {
        val file = dir.resolve("rules.json").toFile()
        file.writeText("{not json")
        val rules = runner()
        rules.save(MailRule(id = "", name = "New", actions = listOf(RuleAction(RuleActionType.FLAG))))
        assertEquals("{not json", File(dir.toFile(), "rules.json.unreadable").readText())
        assertEquals(listOf("New"), runner().rules.value.map { it.name })
    }

    @Test
    fun `conditions, exceptions and stop decide which actions apply`() {
        fun rule(id: String, vararg actions: RuleActionType, stop: Boolean = false, except: List<RuleCondition> = emptyList()) = MailRule(
            id, id, conditions = listOf(RuleCondition(RuleField.SUBJECT, RuleOp.CONTAINS, "invoice")),
            exceptions = except, actions = actions.map { RuleAction(it) }, stop = stop,
        )
        val summary = store.state.value.messages.values.first().copy(subject = "Your invoice", from = Address("billing@shop.test"))
        fun decide(vararg rules: MailRule, s: MessageSummary = summary) =
            RuleEngine.decide(rules.toList(), RuleMessage(s, "ann@example.test", "INBOX", FolderRole.INBOX), RuleEnv(setOf("ann@example.test"), Instant.now()))

        val d = decide(rule("a", RuleActionType.ARCHIVE, RuleActionType.FOCUSED), rule("b", RuleActionType.DELETE, RuleActionType.MARK_READ))
        // The first terminal action wins and a terminal drops the tab action.
        assertEquals(listOf(RuleActionType.ARCHIVE, RuleActionType.MARK_READ), d.actions.map { it.type })
        assertEquals(listOf("a"), decide(rule("a", RuleActionType.FLAG, stop = true), rule("b", RuleActionType.MARK_READ)).matched.map { it.id })
        val fromMe = listOf(RuleCondition(RuleField.FROM_ME, RuleOp.YES))
        assertTrue(decide(rule("a", RuleActionType.FLAG, except = fromMe), s = summary.copy(from = Address("ann@example.test"))).isEmpty)
        assertTrue(decide(rule("a", RuleActionType.FLAG), s = summary.copy(subject = "Hello")).isEmpty)
    }

    @Test
    fun `Thunderbird filters are imported from the profile's msgFilterRules dat`() = runBlocking {
        val account = data.accounts.first()
        val root = dir.resolve("tb")
        val profile = Files.createDirectories(root.resolve("abc.default"))
        Files.writeString(root.resolve("profiles.ini"), "[Profile0]\nName=default\nIsRelative=1\nPath=abc.default\nDefault=1\n")
        Files.writeString(profile.resolve("prefs.js"), """
            user_pref("mail.accountmanager.accounts", "account1");
            user_pref("mail.account.account1.server", "server1");
            user_pref("mail.account.account1.identities", "id1");
            user_pref("mail.identity.id1.useremail", "${account.email}");
            user_pref("mail.server.server1.type", "imap");
            user_pref("mail.server.server1.hostname", "imap.example.test");
            user_pref("mail.server.server1.userName", "ann");
            user_pref("mail.server.server1.directory-rel", "[ProfD]ImapMail/imap.example.test");
        """.trimIndent())
        val mailDir = Files.createDirectories(profile.resolve("ImapMail/imap.example.test"))
        Files.writeString(mailDir.resolve("msgFilterRules.dat"), """
            version="9"
            logging="no"
            name="Newsletters"
            enabled="yes"
            type="17"
            action="Mark read"
            condition="AND (subject,contains,newsletter)"
            name="Forward"
            enabled="yes"
            type="17"
            action="Forward"
            actionValue="boss@example.test"
            condition="AND (from,contains,alerts)"
        """.trimIndent() + "\n")
        val importer = RealThunderbirdImporter(accounts, FakeSecretVault(), roots = listOf(root))
        val rules = runner(ProfileFilterSource(importer))

        val result = rules.importThunderbird()
        assertEquals(RuleImport(imported = 2, paused = 1, skippedAccounts = emptyList(), profiles = 1), result)
        val newsletters = rules.rules.value.single { it.name == "Newsletters" }
        assertEquals(listOf(account.email.lowercase()), newsletters.accounts)
        assertEquals(RuleCondition(RuleField.SUBJECT, RuleOp.CONTAINS, "newsletter"), newsletters.conditions.single())
        assertEquals(RuleProblem.IMPORTED_PARTIAL, rules.rules.value.single { it.name == "Forward" }.problem)
    }
}
