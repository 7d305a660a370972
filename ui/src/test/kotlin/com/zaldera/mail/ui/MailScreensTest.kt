package com.zaldera.mail.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.zaldera.mail.auth.secrets.RealSecretVault
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.VaultState
import com.zaldera.mail.core.fake.Fakes
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.ui.main.AppCommand
import com.zaldera.mail.ui.main.AppCommands
import com.zaldera.mail.ui.main.LocalAppCommands
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * The mail jobs through the whole window as the program builds it: [OneBMailApp] over the demo
 * services, commands handed in through the [AppCommands] bus as the launcher does.
 */
@OptIn(ExperimentalTestApi::class)
class MailScreensTest {

    // No undo-send hold, so a message sent in a test is delivered at once.
    private fun demo(): MailServices = Fakes.create(delayMs = 0, settings = AppSettings(undoSendSeconds = 0), english = true)

    /** The stored conversations of every folder with [role]. */
    private fun inRole(services: MailServices, role: FolderRole) = runBlocking {
        services.store.folders().first().filter { it.role == role }
            .flatMap { f -> services.store.conversations(ConversationQuery(MailboxSelector.InFolder(f.id), threaded = false), 500).first() }
    }

    /** The stored body of the message in a Sent folder whose subject contains [subject]. */
    private fun sentBody(services: MailServices, subject: String): String? =
        inRole(services, FolderRole.SENT).map { it.latest }.firstOrNull { subject in it.subject }
            ?.let { runBlocking { services.store.body(it.id).first()?.html } }

    private fun ComposeUiTest.app(services: MailServices, commands: AppCommands = AppCommands()) {
        setContent {
            CompositionLocalProvider(LocalAppCommands provides commands) {
                OneBMailApp(services, WindowChrome())
            }
        }
        waitForIdle()
    }

    private fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks the list row of [subject] and waits for the reading pane to show it too. */
    private fun ComposeUiTest.open(subject: String) {
        waitForText(subject)
        waitForIdle()
        onAllNodesWithText(subject)[0].performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(subject).fetchSemanticsNodes().size >= 2 }
    }

    private fun ComposeUiTest.gone(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun `the wizard refuses an empty address and adds an account`() = runDesktopComposeUiTest(width = 1600, height = 1000) {
        val services = demo()
        val commands = AppCommands().apply { send(AppCommand.AddAccount) }
        app(services, commands)
        waitForText("Next")
        onNodeWithText("Next").assertIsNotEnabled()

        onNode(hasSetTextAction() and hasContentDescription("E-mail address")).performTextInput("new.person@example.com")
        onNodeWithText("Next").assertIsEnabled().performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasSetTextAction() and hasContentDescription("Password")).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasSetTextAction() and hasContentDescription("Password")).performTextInput("secret-password")
        onNodeWithText("Sign in").performClick()
        waitForText("Done")
        assertTrue(services.accounts.accounts.value.any { it.email == "new.person@example.com" })
    }

    @Test
    fun `an imported account's refused password says why in a sentence`() = runDesktopComposeUiTest(width = 1600, height = 1000) {
        app(demo(), AppCommands().apply { send(AppCommand.ImportThunderbird) })
        waitForText("Import passwords from Thunderbird")
        // Without the passwords, each imported account asks for its own.
        onNode(hasClickAction() and hasAnySibling(hasText("Import passwords from Thunderbird")), useUnmergedTree = true).performClick()
        onAllNodes(hasText("Import from Thunderbird") and hasClickAction()).onLast().performClick()
        waitForText("Enter password")
        onAllNodesWithText("Enter password")[0].performClick()
        onAllNodes(hasSetTextAction()).onLast().performTextInput("wrong") // the demo server refuses this one
        onNodeWithText("Save").performClick()
        waitForText("The server rejected this password.")
    }

    @Test
    fun `a message opens with its body and its attachment offers the save dialog`() = runDesktopComposeUiTest(width = 1600, height = 1000) {
        app(demo())
        open("Website quote for the bakery")
        waitForText("we have a couple of questions about maintenance", substring = true)
        waitForText("Quote_questions.pdf")
        // The attachment card's menu is the last "More" on screen (the ribbon has one too).
        onAllNodes(hasContentDescription("More")).onLast().performClick()
        onNodeWithText("Save as…").performClick()
        // No system dialog here: the app's own picker asks where, with the file's name filled in.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasSetTextAction() and hasText("Quote_questions.pdf")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun `a new message is sent and shows in Sent`() = runDesktopComposeUiTest(width = 1600, height = 1000) {
        val services = demo()
        app(services)
        onNodeWithText("New mail").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasSetTextAction() and hasContentDescription("To")).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasSetTextAction() and hasContentDescription("To")).performTextInput("lucy@thecornerloaf.co.uk,")
        onNode(hasSetTextAction() and hasContentDescription("Subject")).performTextInput("Opening hours")
        onNodeWithText("Send now").performClick()
        waitUntil(timeoutMillis = 10_000) { sentBody(services, "Opening hours") != null }
        onNodeWithText("All Sent").performClick()
        waitForText("Opening hours")
    }

    @Test
    fun `a stored draft opens from Drafts, is sent and leaves Drafts`() = runDesktopComposeUiTest(width = 1600, height = 1000) {
        val services = demo()
        app(services)
        onNodeWithText("All Drafts").performClick()
        waitForText("Proposal sign-off meeting — Monday 12th")
        onAllNodesWithText("Proposal sign-off meeting — Monday 12th")[0].performClick()
        waitForText("Send now")
        onNodeWithText("Send now").performClick()
        waitUntil(timeoutMillis = 10_000) { sentBody(services, "Proposal sign-off meeting") != null }
        assertContains(sentBody(services, "Proposal sign-off meeting")!!, "does Monday at 10:00 work")
        assertTrue(inRole(services, FolderRole.DRAFTS).none { "Proposal sign-off meeting" in it.subject })
    }

    @Test
    fun `a reply keeps the quoted message`() = runDesktopComposeUiTest(width = 1600, height = 1000) {
        val services = demo()
        app(services)
        open("Website quote for the bakery")
        onAllNodesWithText("Reply")[0].performClick()
        waitForText("Send now")
        onNodeWithText("Send now").performClick()
        // The reply goes out with the original message quoted under it.
        waitUntil(timeoutMillis = 10_000) { sentBody(services, "Website quote for the bakery") != null }
        assertContains(sentBody(services, "Website quote for the bakery")!!, "a couple of questions about maintenance")
    }

    @Test
    fun `search finds a message`() = runDesktopComposeUiTest(width = 1600, height = 1000) {
        app(demo())
        onNode(hasSetTextAction() and SemanticsMatcher.expectValue(androidx.compose.ui.semantics.SemanticsProperties.EditableText, androidx.compose.ui.text.AnnotatedString(""))).performTextInput("bakery")
        waitForText("Search results")
        waitForText("Website quote for the bakery")
        assertTrue(onAllNodesWithText("Photos from Cornwall").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun `delete and move from the list, each undone`() = runDesktopComposeUiTest(width = 1600, height = 1000) {
        val services = demo()
        app(services)
        val subject = "Photos from Cornwall"
        open(subject)
        onNodeWithText("Delete").performClick()
        gone(subject)
        onNodeWithText("Undo").performClick()
        waitForText(subject)

        // Move: the ribbon's Move menu lists the account's folders; the label "Travel" also
        // stands in the folder pane, the menu's entry comes last.
        open(subject)
        onNode(hasText("Move") and hasContentDescription("Move")).performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Travel").fetchSemanticsNodes().size >= 2 }
        onAllNodesWithText("Travel").onLast().performClick()
        gone(subject)
        onNodeWithText("Undo").performClick()
        waitForText(subject)
    }

    @Test
    fun `a settings change persists`() = runDesktopComposeUiTest(width = 1600, height = 1000) {
        val services = demo()
        app(services)
        val before = services.settings.values.value.newestFirst
        onAllNodes(hasContentDescription("Settings"))[0].performClick()
        waitForText("Reading")
        onNodeWithText("Reading").performClick()
        // The switch beside "Newest on top".
        onNode(hasClickAction() and hasAnySibling(hasText("Newest on top")), useUnmergedTree = true).performClick()
        waitUntil(timeoutMillis = 10_000) { services.settings.values.value.newestFirst != before }
        assertEquals(!before, services.settings.values.value.newestFirst)
    }

    @Test
    fun `the trusted senders list removes a sender`() = runDesktopComposeUiTest(width = 1600, height = 1000) {
        val trusted = setOf("ana@trusted.test", "luis@trusted.test")
        val services = Fakes.create(delayMs = 0, settings = AppSettings(trustedSenders = trusted), english = true)
        app(services)
        onAllNodes(hasContentDescription("Settings"))[0].performClick()
        waitForText("Privacy")
        onNodeWithText("Privacy").performClick()
        waitForText("Manage")
        onNodeWithText("Manage").performClick()
        waitForText("luis@trusted.test")
        onAllNodesWithText("Remove")[0].performClick()
        waitUntil(timeoutMillis = 10_000) { services.settings.values.value.trustedSenders == setOf("luis@trusted.test") }
        gone("ana@trusted.test")
    }

    @Test
    fun `the master password prompt unlocks the vault`() = runDesktopComposeUiTest(width = 1600, height = 1000) {
        val file = Files.createTempDirectory("vault").resolve("vault.json")
        // A vault protected by a master password, as a previous session left it.
        runBlocking {
            RealSecretVault(file, keychain = { null }).apply { open(); setup("correct horse".toCharArray()) }
        }
        val vault = RealSecretVault(file, keychain = { null })
        assertEquals(VaultState.NEEDS_MASTER_PASSWORD, runBlocking { vault.open() })
        val d = demo()
        val services = MailServices(
            d.accounts, d.accountSetup, d.sync, d.store, d.search, d.operations, d.sender, d.classifier,
            d.auth, vault, d.html, d.importer, d.notifier, d.settings, d.clock, isFake = false, pro = d.pro,
        )
        app(services)
        waitForText("Unlock your passwords")
        onNode(hasSetTextAction() and hasContentDescription("Master password")).performTextInput("correct horse")
        onNodeWithText("Done").performClick()
        waitUntil(timeoutMillis = 10_000) { vault.state.value == VaultState.UNLOCKED }
        gone("Unlock your passwords")
    }
}
