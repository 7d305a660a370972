package com.zaldera.mail.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.fake.Fakes
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.ui.common.AppPro
import com.zaldera.mail.ui.common.AppUpdates
import com.zaldera.mail.ui.common.LocalProGate
import com.zaldera.mail.ui.common.ProGate
import com.zaldera.mail.ui.common.UpdateController
import com.zaldera.mail.ui.common.UpdateInfo
import com.zaldera.mail.ui.common.UpdateMode
import com.zaldera.mail.ui.common.UpdateState
import com.zaldera.mail.ui.main.AppCommand
import com.zaldera.mail.ui.main.AppCommands
import com.zaldera.mail.ui.main.LocalAppCommands
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * The Pro and calm screens and the settings sections through the whole window over the demo
 * services. No licence is installed: the gate stays shut, so every Pro command can only show its
 * upsell and must leave the mail as it was.
 */
@OptIn(ExperimentalTestApi::class)
class ProScreensTest {

    @BeforeTest
    fun noLicence() {
        // As the program starts without a licence: no override, the gate denies.
        assertEquals(null, ProGate.forced())
        assertEquals(null, AppPro.controller)
    }

    @AfterTest
    fun noUpdater() {
        AppUpdates.controller = null
    }

    private fun demo(): MailServices = Fakes.create(delayMs = 0, english = true)

    private fun ComposeUiTest.app(services: MailServices) {
        setContent { OneBMailApp(services, WindowChrome()) }
        waitForIdle()
    }

    private fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.gone(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Opens a section from the settings dialog's nav; the dialog sits over the window, so its nodes come last. */
    private fun ComposeUiTest.nav(label: String) {
        waitForText(label)
        onAllNodesWithText(label).onLast().performClick()
    }

    /** Clicks the first node showing [text] and expects the upsell, then closes it. */
    private fun ComposeUiTest.upsellFrom(text: String) {
        waitForText(text)
        onAllNodesWithText(text).onFirst().performClick()
        waitForText("See Pro")
        onAllNodesWithText("Not now").onFirst().performClick()
        gone("See Pro")
    }

    @Test
    fun `without a licence the main window's Pro commands only show the upsell`() = runDesktopComposeUiTest(2200, 1000) {
        // Wide enough for every ribbon command to stand in the ribbon rather than its overflow.
        val services = demo()
        val pro = services.pro!!
        val snoozed = pro.snooze.snoozed.value
        val piles = pro.inbox!!.piles!!.items.value
        app(services)
        waitForText("Photos from Cornwall")
        onAllNodesWithText("Photos from Cornwall").onFirst().performClick()

        upsellFrom("Snooze")
        upsellFrom("Reply later")
        upsellFrom("Set aside")
        // A row's hover pile buttons give way under the menu they open; the upsell stays.
        onAllNodesWithText("Photos from Cornwall").onFirst().performMouseInput { moveTo(center) }
        onAllNodesWithContentDescription("Reply later").onLast().performClick()
        onAllNodesWithText("Photos from Cornwall").onFirst().performMouseInput { exit() }
        waitForIdle()
        waitForText("See Pro")
        onAllNodesWithText("Not now").onFirst().performClick()
        gone("See Pro")
        upsellFrom("Subscriptions")
        upsellFrom("Screener")
        // Follow-ups have no entry at all while locked.
        assertTrue(onAllNodesWithText("Waiting for a reply").fetchSemanticsNodes().isEmpty())

        waitForIdle()
        assertEquals(snoozed, pro.snooze.snoozed.value)
        assertEquals(piles, pro.inbox!!.piles!!.items.value)
    }

    @Test
    fun `without a licence compose offers send later, templates and reminders only as the upsell`() = runDesktopComposeUiTest(1600, 1000) {
        val services = demo()
        val pro = services.pro!!
        val templates = pro.templates.templates.value
        val scheduled = pro.schedule.items.value
        val outbox = services.sender.outbox.value
        app(services)
        onNodeWithText("New mail").performClick()
        waitForText("Send now")

        upsellFrom("Templates")
        upsellFrom("Remind me")
        // The send-later menu sits behind the chevron right of Send now; a quick time opens the upsell.
        onNodeWithText("Send now").performTouchInput { click(Offset(width + 20f, height / 2f)) }
        waitForText("Choose a date and time…")
        onNodeWithText("Choose a date and time…").performClick()
        waitForText("See Pro")

        assertEquals(scheduled, pro.schedule.items.value)
        assertEquals(outbox, services.sender.outbox.value)
        assertEquals(templates, pro.templates.templates.value)
    }

    @Test
    fun `the settings sections open and show their state`() = runDesktopComposeUiTest(1600, 1000) {
        val services = demo()
        app(services)
        onAllNodesWithContentDescription("Settings").onFirst().performClick()

        // Compose: the undo-send hold is chosen and kept.
        nav("Compose")
        waitForText("20 s")
        onNodeWithText("20 s").performClick()
        waitUntil(timeoutMillis = 10_000) { services.settings.values.value.undoSendSeconds == 20 }

        // Templates and Rules are gated: the upsell stands in for their lists.
        nav("Templates")
        waitForText("Reuse text you write often, with fields and questions")
        waitForText("See Pro")
        nav("Rules")
        waitForText("Rules sort incoming mail for you: move, flag, mark as read or snooze, whatever you choose.")
        waitForText("See Pro")

        // Inbox: each calm feature with its badge, nothing to switch.
        nav("Inbox")
        waitForText("Reply later and Set aside")
        waitForText("Follow-up reminders")
        assertTrue(onAllNodesWithText("Turn on").fetchSemanticsNodes().isEmpty())

        // Appearance: a Pro accent is previewed only, never saved.
        nav("Appearance")
        waitForText("Berry")
        onNodeWithText("Berry").performClick()
        waitForText("Previewing Berry", substring = true)
        assertEquals("blue", services.settings.values.value.accent)

        // About: the licences page lists what the app ships with.
        nav("About")
        onNodeWithText("View licences").performClick()
        waitForText("jsoup")
        waitForText("Compose Multiplatform and Skiko")
    }

    @Test
    fun `the update bar shows what the updates controller reports`() = runDesktopComposeUiTest(1600, 1000) {
        val updates = RecordingUpdates(UpdateState.Available(UpdateInfo("0.2.0", null, null)))
        AppUpdates.controller = updates
        app(demo())
        waitForText("1B Mail 0.2.0 is available", substring = true)
        onNodeWithText("Download").performClick()
        assertEquals(listOf("download"), updates.calls)

        updates.state.value = UpdateState.Ready(UpdateInfo("0.2.1", null, null))
        waitForText("1B Mail 0.2.1 is ready to install", substring = true)
        onNodeWithText("Restart now").performClick()
        assertEquals(listOf("download", "restart"), updates.calls)
    }

    @Test
    fun `with Pro the Inbox list leaves out held and piled mail and shows the chosen tray`() = runDesktopComposeUiTest(1600, 1000) {
        // The seeded calm demo (held first contacts, piles, trays, the screener on); Pro comes
        // from this test's own gate override only.
        System.setProperty("onebmail.fakePro2", "true")
        val services = try { demo() } finally { System.clearProperty("onebmail.fakePro2") }
        setContent { CompositionLocalProvider(LocalProGate provides { true }) { OneBMailApp(services, WindowChrome()) } }
        waitForText("Photos from Cornwall")
        // Held by the screener, and on the Reply later pile: neither shows in the Inbox.
        assertTrue(onAllNodesWithText("Racking for the Riverside warehouse").fetchSemanticsNodes().isEmpty())
        assertTrue(onAllNodesWithText("Sunday lunch").fetchSemanticsNodes().isEmpty())

        // The Updates tab lists Updates mail only, under its note.
        onNodeWithText("Updates").performClick()
        waitForText("Weekend offers: 20% off autumn veg boxes")
        gone("Photos from Cornwall")
        waitForText("4 unread")
        // Its held newsletter comes in once the screener is off.
        assertTrue(onAllNodesWithText("10 tricks to triple your inbox productivity").fetchSemanticsNodes().isEmpty())
        runBlocking { services.settings.update { it.copy(inboxPro = it.inboxPro.copy(screener = false)) } }
        waitForText("10 tricks to triple your inbox productivity")

        // The piled conversation is in its pile's list (the favourites' entry; the ribbon's command
        // of that name comes first).
        onAllNodesWithText("Reply later").onLast().performClick()
        waitForText("Sunday lunch")
    }

    @Test
    fun `a returned conversation opened from its notification is shown where it is`() = runDesktopComposeUiTest(1600, 600) {
        System.setProperty("onebmail.fakePro", "true")
        System.setProperty("onebmail.fakeSnooze", "back")
        val services = try { demo() } finally { System.clearProperty("onebmail.fakePro"); System.clearProperty("onebmail.fakeSnooze") }
        val commands = AppCommands()
        setContent { CompositionLocalProvider(LocalAppCommands provides commands) { OneBMailApp(services, WindowChrome()) } }
        waitForText("Back from snooze")
        val id = runBlocking { services.store.conversationMessages(ConversationId("personal:vecinos")).first().first().id }
        commands.send(AppCommand.OpenMessage(id))
        waitForIdle()
        // The list stays at the returned section instead of scrolling to its end.
        onNodeWithText("Back from snooze").assertIsDisplayed()
    }

    /** The updater as the ui sees it, reporting a fixed state and recording what it is asked. */
    private class RecordingUpdates(initial: UpdateState) : UpdateController {
        val calls = mutableListOf<String>()
        override val state = MutableStateFlow(initial)
        override val mode = UpdateMode.NOTIFY
        override val dismissedVersion = MutableStateFlow<String?>(null)
        override fun checkNow() { calls += "check" }
        override fun restartToUpdate() { calls += "restart" }
        override fun openDownload() { calls += "download" }
        override fun dismiss() { calls += "dismiss" }
    }
}
