package com.zaldera.mail.ui.main

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.ReceiptKind
import com.zaldera.mail.core.model.Tray
import com.zaldera.mail.ui.common.DateGroup
import com.zaldera.mail.ui.settings.SettingsSection
import com.zaldera.mail.ui.wizard.ImportSource
import java.time.Instant

/**
 * The whole UI state for one mail window, held in Compose snapshot state so every change is observed
 * by the composables that read it.
 */
@Stable
class MainState(val shot: ShotOptions = ShotOptions()) : ReadingPaneHost {
    /**
     * Only [open] changes this, so the tab, tray, selection and filter are always reset along with
     * it.
     */
    var mailbox: MailboxSelector by mutableStateOf(MailboxSelector.Unified(FolderRole.INBOX))
        private set
    var tab: InboxTab by mutableStateOf(shot.tab)
    // Tray preselect from the "onebmail.tray" system property (case-insensitive); unknown names fall back to Important.
    var tray: Tray? by mutableStateOf(System.getProperty("onebmail.tray")?.let { name -> Tray.entries.firstOrNull { it.name.equals(name, true) } ?: Tray.IMPORTANT } ?: Tray.IMPORTANT)
    /**
     * The receipts-section kind to open Receipts on. Null = the full view; independent of [tray].
     * Cleared by [open].
     */
    var trayKind: ReceiptKind? by mutableStateOf(null)
    /**
     * Starts from the shot's selection and is cleared by [open] and [openSpecial].
     */
    var selected: ConversationId? by mutableStateOf(shot.select)

    // Conversations whose threads are expanded; seeded from the shot's kids.
    val openThreads = mutableStateMapOf<ConversationId, Boolean>().apply { shot.kids.forEach { put(it, true) } }
    // Collapsed date sections, by group.
    val collapsedGroups = mutableStateMapOf<DateGroup, Boolean>()
    // Conversations currently being removed from the list.
    val removing = mutableStateMapOf<ConversationId, Boolean>()
    var ribbonTab: RibbonTab by mutableStateOf(shot.ribbonTab)
    var contextMenu: ContextMenuRequest? by mutableStateOf(null)
    var settingsSection: SettingsSection? by mutableStateOf(shot.settings)
    var toast: ToastMessage? by mutableStateOf(null)
    // An armed send, showing its countdown.
    var undoSend: UndoSendRequest? by mutableStateOf(null)
    // Search and list-filter state.
    var searchText: String by mutableStateOf("")
    var searchFocused: Boolean by mutableStateOf(false)
    var search: SearchResults? by mutableStateOf(null)
    var listFilter: ListFilter by mutableStateOf(ListFilter.ALL)

    // A special view this window is browsing instead of the mailbox, or null.
    var special: SpecialView? by mutableStateOf(shotSpecial()); private set
    // An open snooze picker request.
    var snoozeRequest: SnoozeRequest? by mutableStateOf(null)
    // The conversation awaiting a snooze choice.
    var snoozeChoose: Conversation? by mutableStateOf(null)
    var pendingSnooze: Triple<Conversation, Instant, Boolean>? by mutableStateOf(null)
    // Number of text fields in this window currently taking input - read via [typing].
    var textInputs by mutableIntStateOf(0)
    // Nonce bumped to make the list scroll to the selected row.
    var scrollToSelection by mutableIntStateOf(0)
    // The current visible row order (set by the list), for moving the selection up/down.
    // A plain cache, not observable state.
    var visibleRows: List<Conversation> = emptyList()

    /**
     * [requestAddAccount] and [requestImport] set this and also close settings.
     */
    var wizardOpen by mutableStateOf(false)
    /** Which wizard a [wizardOpen] launch runs: false = create a new account; true = import existing
     *  accounts from [wizardImportSource]. */
    var wizardImport by mutableStateOf(false)

    /** The external client an import ([wizardImport] true) imports from; ignored by the create wizard. */
    var wizardImportSource: ImportSource by mutableStateOf(ImportSource.THUNDERBIRD)

    var accountPrompt: AccountPrompt? by mutableStateOf(null)

    // Zoom callback, wired by the window; a no-op until then.
    var zoomUi: (Int) -> Unit = {}
    var trustedSendersOpen by mutableStateOf(false)

    /**
     * Only [openCompose] and [closeCompose] change this. Hosts read it through [compose].
     */
    private var composeRequest: ComposeRequest? by mutableStateOf(null)
    override val compose: ComposeRequest? get() = composeRequest

    // Distinct per toast so a repeated identical toast is still a new message.
    private var toastCounter = 0L

    /**
     * The reading pane follows [selected], so clearing the selection in [open] or [openSpecial]
     * empties the pane.
     */
    override val conversationId: ConversationId? get() = selected

    /**
     * Leaves [mailbox] unchanged, so a later [open] of that same mailbox is not a no-op, because
     * [special] is then non-null.
     */
    fun openSpecial(v: SpecialView) { special = v; selected = null; search = null; listFilter = ListFilter.ALL }

    /**
     * Open a mailbox. Equal (and not in search or a special view) → no-op; otherwise leave search and
     * special views and show that mailbox with nothing selected.
     */
    fun open(target: MailboxSelector) {
        // Re-opening the mailbox already shown returns here, keeping its tab, tray, selection and
        // filter. Inside search or a special view the same target still runs the full reset below.
        if (target == mailbox && search == null && special == null) return // already showing it
        special = null
        mailbox = target
        selected = null
        search = null // leaving search mode
        tab = InboxTab.FOCUSED // every mailbox opens on its Focused tab
        // The system-property preselect only seeds the first value, and every [open] resets the
        // tray to Important.
        tray = Tray.IMPORTANT // …and its Important tray
        trayKind = null // …with no receipts-section choice carried over from another mailbox
        listFilter = ListFilter.ALL // a fresh mailbox shows everything, unfiltered
    }

    /** True while the search field or another text input takes the keyboard. */
    val typing get() = searchFocused || textInputs > 0

    /** Open the wizard to add a new account, closing settings. */
    fun requestAddAccount() { settingsSection = null; wizardImport = false; wizardOpen = true }

    /** Open the wizard in import mode for the given client ([source]), closing settings. */
    fun requestImport(source: ImportSource = ImportSource.THUNDERBIRD) { settingsSection = null; wizardImportSource = source; wizardImport = true; wizardOpen = true }

    /**
     * Replaces any request that is already open.
     */
    override fun openCompose(request: ComposeRequest) { composeRequest = request }
    override fun closeCompose() { composeRequest = null }

    // Surface a toast with an optional undo; each gets a fresh id from the counter.
    override fun showToast(text: String, undo: (suspend () -> Unit)?) {
        // A pre-increment, so the first id is 1. Two toasts with identical text still get
        // different ids, e.g. 1 and then 2.
        toast = ToastMessage(text, ++toastCounter, undo)
    }

    /** Arm the undo-send countdown for this window, clearing any toast first. */
    override fun showUndoSend(request: UndoSendRequest) {
        // An armed undo-send replaces any visible toast rather than showing beside it.
        toast = null
        undoSend = request
    }

    /**
     * A rich toast with optional detail text and extra actions. The id is shared with [showToast], so
     * either kind supersedes the other.
     */
    fun showRichToast(text: String, detail: String?, undo: (suspend () -> Unit)?, extra: List<Pair<String, () -> Unit>> = emptyList()) {
        // Draws from the same counter as [showToast], so ids keep rising across both kinds of
        // toast.
        toast = ToastMessage(text, ++toastCounter, undo, detail, extra, true)
    }
}

/**
 * Matches the "onebmail.special" property to an entry name ignoring case; null if unset or
 * unmatched.
 */
internal fun shotSpecial(): SpecialView? =
    System.getProperty("onebmail.special")
        ?.let { s -> SpecialView.entries.firstOrNull { it.name.equals(s, ignoreCase = true) } }
