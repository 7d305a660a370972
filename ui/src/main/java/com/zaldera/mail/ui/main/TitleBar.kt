/*
 * Draws the main window's title bar with its search box. TitleBar stacks a full-size drag surface
 * under a three-slot custom layout: the left slot holds leading window buttons and branding, the
 * centre holds SearchBox unless `minimal` is set, and the right holds sync, theme, settings,
 * avatar and trailing window buttons. The settings flow decides whether the app draws its own
 * window buttons and drag handling. SearchBox reads and writes MainState fields shared with the
 * rest of the screen (searchText, search, searchFocused, mailbox). Typing submits after a 300 ms
 * debounce; Enter, chips, recent entries and people entries submit at once, and each submit
 * cancels the previous search job before searchRows groups the hits into conversations.
 */
package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.FlowRow
import com.zaldera.mail.core.api.SearchHit
import com.zaldera.mail.core.api.SearchQuery
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.conversationOf
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.ui.resources.main_filter_attachments
import com.zaldera.mail.ui.resources.main_filter_flagged
import com.zaldera.mail.ui.resources.main_filter_from
import com.zaldera.mail.ui.resources.main_filter_to
import com.zaldera.mail.ui.resources.main_filter_unread
import com.zaldera.mail.ui.resources.main_search_filters
import com.zaldera.mail.ui.resources.main_search_people
import com.zaldera.mail.ui.resources.main_search_recent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.zaldera.mail.designsystem.OneBDimens
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.WindowControlsKind
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.WindowChrome
import com.zaldera.mail.ui.common.WindowDecor
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBTooltip
import com.zaldera.mail.designsystem.rememberInteraction
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_tip_sync
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.designsystem.OneBSearchField
import com.zaldera.mail.ui.resources.main_search_all
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.zaldera.mail.designsystem.OneBChipStyle
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBChip
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.blend
import com.zaldera.mail.designsystem.fluentClickable
import androidx.compose.foundation.layout.size
import com.zaldera.mail.ui.resources.main_accounts_count
import org.jetbrains.compose.resources.pluralStringResource
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.ui.input.pointer.pointerInput
import com.zaldera.mail.designsystem.OneBWindowControls
import com.zaldera.mail.ui.resources.window_close
import com.zaldera.mail.ui.resources.window_maximize
import com.zaldera.mail.ui.resources.window_minimize
import com.zaldera.mail.ui.resources.window_restore
import androidx.compose.foundation.layout.fillMaxHeight
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBLogo
import com.zaldera.mail.ui.resources.app_name
import com.zaldera.mail.ui.resources.sample_data_badge
import com.zaldera.mail.ui.resources.main_tip_settings
import com.zaldera.mail.ui.resources.main_tip_theme_dark
import com.zaldera.mail.ui.resources.main_tip_theme_light
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import com.zaldera.mail.ui.settings.SettingsSection
import com.zaldera.mail.core.api.WindowControlsStyle
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.OneBAvatar
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.WindowButtonLayout
import com.zaldera.mail.designsystem.WindowButton

/**
 * Window title bar: a full-size drag area underneath, with left, centre and right
 * sections laid out on top of it by [TitleLayout].
 */
@Composable
fun TitleBar(
    chrome: WindowChrome,
    state: MainState,
    context: String,
    searchFocus: FocusRequester,
    minimal: Boolean = false,
) {
    // The services from the composition local supply settings, sync, search and accounts to the
    // whole bar.
    val services = LocalServices.current
    val colors = OneBTheme.colors
    // Collected as state, so switching the title bar style or the window controls style in
    // settings recomposes the bar.
    val settings by services.settings.values.collectAsState()
    // Sync and theme jobs run on this composition-bound scope, so they are cancelled if the title
    // bar leaves composition.
    val scope = rememberCoroutineScope()
    // With the system title bar selected, no app-drawn window buttons are laid out.
    val system = WindowDecor.systemTitleBar(settings)
    // A null layout leaves leftButtons empty and skips the right-hand controls.
    val layout = if (system) null else WindowDecor.buttons
    // The lambda wraps titleBarBox, so TitleBarContent can reuse the same drag framing without
    // receiving chrome itself.
    val drag: @Composable (Modifier, @Composable () -> Unit) -> Unit = { modifier, content ->
        titleBarBox(system, chrome, modifier, content)
    }
    // The lambda wraps titleBarControls, so the left and right slots can draw button groups
    // without passing chrome around.
    val controls: @Composable (List<WindowButton>, WindowControlsKind) -> Unit = { buttons, kind ->
        titleBarControls(chrome, buttons, kind)
    }
    val leftButtons = layout?.left ?: emptyList()
    // The children stack in order. The first fills the whole bar, so gaps between the three
    // sections still drag the window, and TitleLayout is drawn over it.
    Box(Modifier.fillMaxWidth().height(OneBDimens.titleBarHeight)) {
        // The drag area has empty content; it exists only for its pointer handling and window
        // dragging.
        drag(Modifier.fillMaxSize()) {}
        // The 14dp left pad applies only when there are no leading window buttons, so the logo
        // isn't flush against the edge while buttons can sit at the very edge.
        TitleLayout(
            if (leftButtons.isEmpty()) 14 else 0,
            { TitleBarContent(leftButtons, controls, drag, system, colors, minimal, context, services, state) },
            { TitleBarCenter(minimal, state, searchFocus) },
            { TitleBarRight(minimal, scope, services, colors, state, layout, controls, settings) },
        )
    }
}

// The search box in the middle; the minimal bar of the welcome screen has none.
@Composable
private fun TitleBarCenter(minimal: Boolean, state: MainState, searchFocus: FocusRequester) {
    // When nothing is emitted, TitleLayout's centre measurable list stays empty and the centre
    // placement is skipped.
    if (!minimal) SearchBox(state, searchFocus)
}

// Sync, the light/dark toggle, settings and the avatar, then the window buttons the layout puts on
// the right.
@Composable
private fun TitleBarRight(
    minimal: Boolean,
    scope: CoroutineScope,
    services: MailServices,
    colors: OneBColors,
    state: MainState,
    layout: WindowButtonLayout?,
    controls: @Composable (List<WindowButton>, WindowControlsKind) -> Unit,
    settings: AppSettings,
) {
    // Filling the height lets each button be centred vertically within the bar.
    Row(Modifier.fillMaxHeight(), verticalAlignment = Alignment.CenterVertically) {
        if (!minimal) {
            // The click only starts syncNow on the bar's scope and returns; the spin animation in
            // SyncButton runs whatever the outcome of the sync.
            SyncButton(onClick = { scope.launch { services.sync.syncNow() } })
            Spacer(Modifier.width(4.dp))
        }
        // The icon and tooltip show the mode a click switches to: a dark theme shows the sun and
        // the "light" tip. The toggle itself is suspended on the bar's scope.
        OneBIconButton(
            if (colors.isDark) FluentIcons.weatherSunny else FluentIcons.weatherMoon,
            stringResource(if (colors.isDark) Res.string.main_tip_theme_light else Res.string.main_tip_theme_dark),
            { scope.launch { toggleThemeMode(services, colors) } },
        )
        Spacer(Modifier.width(4.dp))
        // The click only writes ACCOUNTS into state.settingsSection.
        OneBIconButton(
            FluentIcons.settings,
            stringResource(Res.string.main_tip_settings),
            { state.settingsSection = SettingsSection.ACCOUNTS },
        )
        // On the minimal bar the avatar is replaced by a 12dp gap before any window buttons.
        if (!minimal) MeAvatar() else Spacer(Modifier.width(12.dp))
        // takeIf skips an empty list, so no empty controls group is composed. The GNOME setting
        // picks the Gnome style and any other value the Windows style, while leading buttons
        // always use Neutral.
        layout?.right?.takeIf { it.isNotEmpty() }?.let { right ->
            controls(right, if (settings.windowControls == WindowControlsStyle.GNOME) WindowControlsKind.Gnome else WindowControlsKind.Windows)
        }
    }
}

// Pointer handling of the drag area: a double-click toggles maximize.
private fun titleBarDragHandler(chrome: WindowChrome): suspend PointerInputScope.() -> Unit = {
    detectToggleMaximize(chrome)
}

/**
 * Measures the right group first at its natural size, the centre at a fixed width `cw` of up to
 * 600dp, and the left group squeezed into the space before the centre. For example, with maxWidth
 * 1000dp and leftPad 14, width is 986, cw is 600 and center is 193. The left group gets at most
 * 193dp, starting at x=14, and the centre spans 207 to 807.
 */
@Composable
private fun TitleLayout(
    leftPad: Int,
    left: @Composable () -> Unit,
    center: @Composable () -> Unit,
    right: @Composable () -> Unit,
) {
    // `leftPad` shifts the left group and the centre slot to the right.
    val measurer = remember(leftPad) { MultiContentMeasurePolicy { ms, c ->
        val lefts = ms[0]; val controlCs = ms[1]; val rights = ms[2]
        // The pad is converted to pixels with the density at measure time, then subtracted from
        // the width the centre is placed within.
        val lpad = leftPad.dp.roundToPx()
        val width = c.maxWidth - lpad
        // On narrow windows cw equals the whole remaining width, so the centre takes all of it and
        // leaves the left group no width.
        val cw = width.coerceAtMost(600.dp.roundToPx())
        // Centre the search slot in the space right of the left padding.
        val center = (width - cw) / 2
        val h = c.maxHeight
        // The right group may be as narrow as its content and no taller than the bar.
        val rightP = rights.first().measure(c.copy(minWidth = 0, minHeight = 0, maxHeight = h))
        // The left group is forced to the full bar height, so its inner drag area covers the bar
        // vertically, and its width is capped at the gap before the centre slot.
        val leftP = lefts.first().measure(
            c.copy(minWidth = 0, maxWidth = center.coerceAtLeast(0), minHeight = h, maxHeight = h),
        )
        // The centre slot is empty on the minimal title bar (Welcome screen).
        val centerP = controlCs.firstOrNull()?.measure(
            c.copy(minWidth = cw, maxWidth = cw, minHeight = 0),
        )
        // The layout always claims the full incoming width and height.
        layout(c.maxWidth, h) {
            leftP.place(lpad, 0)
            // The centre is offset by the same left pad as the left group and centred vertically.
            centerP?.place(lpad + center, (h - centerP.height) / 2)
            // The right group is anchored to the right edge, whatever the other slots' widths.
            rightP.place(c.maxWidth - rightP.width, (h - rightP.height) / 2)
        }
    } }
    // The order of this list fixes the indices 0, 1 and 2 read from `ms` in the measure policy.
    Layout(listOf(left, center, right), Modifier.fillMaxSize(), measurer)
}

@Composable
private fun SyncButton(onClick: () -> Unit) {
    // The rotation state survives recomposition, so the spin continues while the bar redraws.
    val rot = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // "F9" is only a hint shown in the tooltip; no key is handled here.
    OneBTooltip(stringResource(Res.string.main_tip_sync), hint = "F9") {
        OneBIconButton(FluentIcons.arrowSync, stringResource(Res.string.main_tip_sync), {
            onClick()
            // snapTo stops a running spin, so a second click during the 900 ms animation restarts
            // it from 0 degrees.
            scope.launch {
                rot.snapTo(0f)
                rot.animateTo(360f, tween(900, easing = FastOutSlowInEasing))
            }
        }, modifier = Modifier.rotate(rot.value))
    }
}

// The SearchBox composable keeps the search text, the filter state and the recent
// searches, runs the debounced search, suggests people and handles the keyboard in
// the search field.
@Composable
private fun SearchBox(state: MainState, focus: FocusRequester) {
    val services = LocalServices.current
    val colors = OneBTheme.colors

    // The filters live only in this composable, not in MainState; Escape resets them, and they are
    // lost if SearchBox leaves composition.
    var filters by remember { mutableStateOf(SearchFilters()) }
    // Recent searches are kept in memory only, newest first, at most six.
    val recent = remember { mutableStateOf(emptyList<String>()) }
    val scope = rememberCoroutineScope()
    // The handle of the last search job lets each submit cancel the one before it.
    val latestSearch = remember { mutableStateOf<Job?>(null) }

    // Runs a search only for a query of 2+ chars or with a status filter; otherwise
    // the open search is dropped. Stored queries are added to the recent searches.
    fun submit(text: String, f: SearchFilters, store: Boolean) {
        // Cancelling first means even a query that is then dropped stops an older in-flight search
        // from writing results later.
        latestSearch.value?.cancel()
        // Only the attachments, flagged and unread filters count here; from, to and thisFolder
        // need text.
        val anyFilter = f.unread || f.flagged || f.attachments
        // Example: "a" with no status filter clears the search; "a" with unread on still searches;
        // " ab " trims to "ab" and searches.
        if (text.trim().length < 2 && !anyFilter) {
            // Writing only when non-null avoids a needless state write and recomposition.
            if (state.search != null) state.search = null
            return
        }
        val q = text.trim()
        // Example: with recent [b, a], storing "a" gives [a, b]. distinct keeps the first
        // occurrence, so a reused query moves to the front, and take(6) drops the oldest.
        if (store) recent.value = (listOf(q) + recent.value).distinct().take(6)
        latestSearch.value = scope.launch {
            // If the search throws, the error is swallowed and the open search is dropped.
            runCatching {
                // from and to reuse the same text when their filters are on. The folder is set
                // only for an InFolder mailbox, and the flags are true or null, so an off filter
                // means no constraint rather than false. At most 500 hits are requested.
                val hits = services.search.search(
                    SearchQuery(
                        text = q,
                        from = q.takeIf { f.from }, to = q.takeIf { f.to },
                        folderId = if (f.thisFolder) (state.mailbox as? MailboxSelector.InFolder)?.folderId else null,
                        hasAttachments = true.takeIf { f.attachments },
                        flagged = true.takeIf { f.flagged }, unread = true.takeIf { f.unread },
                    ),
                    500,
                )
                // runCatching also catches cancellation, so the isActive checks here and in
                // onFailure stop a superseded job from overwriting newer results or clearing them.
                if (isActive) state.search = SearchResults(q, searchRows(hits))
            }.onFailure { if (isActive) state.search = null }
        }
    }

    // People suggestions for the query. Re-run when the focus state flips so they
    // don't linger after the field loses focus.
    val people by produceState(initialValue = listOf<Address>(), state.searchText, state.searchFocused) {
        // produceState restarts on each text or focus change and cancels the previous lookup.
        // Unfocused means no suggestions, a failed lookup gives an empty list, and at most three
        // people are asked for.
        value = if (state.searchFocused) runCatching {
            services.search.suggestPeople(state.searchText, 3)
        }.getOrDefault(emptyList()) else emptyList()
    }

    // Keyed on the text, each keystroke cancels the previous effect along with its delay. Typing
    // "bob" quickly therefore reaches submit once, for "bob", 300 ms after the last key.
    LaunchedEffect(state.searchText) {
        // Blank text with a status filter on keeps the current filtered results shown.
        if (state.searchText.isBlank()) {
            // Drop the search only when no status filter applies.
            if (state.search != null && !filters.attachments && !filters.flagged && !filters.unread)
                state.search = null
            return@LaunchedEffect
        }
        // Debounce typing so a search doesn't fire per keystroke.
        kotlinx.coroutines.delay(300)
        // store is false, so typing never fills the recent list; the filters are read as they are
        // when the delay ends.
        submit(state.searchText, filters, store = false)
    }

    val searchHint = stringResource(Res.string.main_search_all)

    // Enter runs the search and stores it; Escape clears the query and the filters.
    val onKey: (KeyEvent) -> Boolean = { e ->
        if (e.type != KeyEventType.KeyDown) false else when (e.key) {
            // Enter submits at once and consumes the key. A debounce still pending for the same
            // text later submits again and cancels this job.
            Key.Enter, Key.NumPadEnter -> { submit(state.searchText, filters, store = true); true }
            // Returning false lets the key travel on to the field. Clearing searchText also
            // triggers the blank path of the LaunchedEffect above.
            Key.Escape -> {
                state.searchText = ""; state.search = null; filters = SearchFilters()
                false
            }
            else -> false
        }
    }

    // The focus callback keeps state.searchFocused current, which drives the people suggestions;
    // forceFocused comes from state.shot.
    OneBSearchField(
        value = state.searchText,
        onValueChange = { state.searchText = it },
        placeholder = searchHint,
        modifier = Modifier.onPreviewKeyEvent(onKey)
            .onFocusChanged { state.searchFocused = it.isFocused || it.hasFocus },
        shortcut = "Ctrl+E",
        focusRequester = focus,
        forceFocused = state.shot.searchFocus,
        suggestions = {
            SearchSection(stringResource(Res.string.main_search_filters))
            FlowRow(
                Modifier.padding(start = 8.dp, end = 8.dp, top = 4.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The new filters are set before the search, so it runs with the toggled value.
                // Chip toggles re-run the current text without adding it to the recent list.
                FilterChip(stringResource(Res.string.main_filter_from), FluentIcons.person, filters.from) {
                    filters = filters.copy(from = !filters.from); submit(state.searchText, filters, store = false)
                }
                FilterChip(stringResource(Res.string.main_filter_to), FluentIcons.people, filters.to) {
                    filters = filters.copy(to = !filters.to); submit(state.searchText, filters, store = false)
                }
                // Attachments, flagged and unread are status filters, so turning one on runs a
                // search even with empty text.
                FilterChip(stringResource(Res.string.main_filter_attachments), FluentIcons.attach, filters.attachments) {
                    filters = filters.copy(attachments = !filters.attachments); submit(state.searchText, filters, store = false)
                }
                FilterChip(stringResource(Res.string.main_filter_flagged), FluentIcons.flag, filters.flagged) {
                    filters = filters.copy(flagged = !filters.flagged); submit(state.searchText, filters, store = false)
                }
                FilterChip(stringResource(Res.string.main_filter_unread), FluentIcons.mailUnread, filters.unread) {
                    filters = filters.copy(unread = !filters.unread); submit(state.searchText, filters, store = false)
                }
            }
            // Recent searches while the field is still empty.
            if (state.searchText.isBlank() && recent.value.isNotEmpty()) {
                SearchSection(stringResource(Res.string.main_search_recent))
                // Entries follow the list order, newest first.
                recent.value.forEach { q ->
                    SearchItem({ OneBIcon(FluentIcons.clock, null, tint = colors.text3) }, q, null) {
                        // Setting the text also starts the debounce, which submits the same query
                        // again after 300 ms with store false.
                        state.searchText = q
                        submit(q, filters, store = true)
                    }
                }
            }
            // People suggestions (contacts matching the query): picking one searches mail from them.
            if (people.isNotEmpty()) {
                SearchSection(stringResource(Res.string.main_search_people))
                people.forEach { p ->
                    SearchItem({ OneBAvatar(p.display, 24.dp) }, p.display, p.email) {
                        // The address becomes both the text and, through from = true, the sender
                        // constraint; to is turned off so the two can't combine.
                        state.searchText = p.email
                        filters = filters.copy(from = true, to = false)
                        submit(p.email, filters, store = true)
                    }
                }
            }
        },
    )
}

/** Section heading: strong small caption, text3 color, 8/6/8/4 padding. */
@Composable
private fun ColumnScope.SearchSection(text: String) {
    OneBText(
        text,
        modifier = Modifier.padding(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 4.dp),
        style = OneBTheme.typography.captionSmall.copy(fontWeight = OneBTheme.typography.strong),
        color = OneBTheme.colors.text3,
    )
}

/**
 * 22dp filter chip built on [OneBChip]; the on state uses [OneBChipStyle.Accent],
 * the off state [OneBChipStyle.Neutral].
 */
@Composable
private fun FilterChip(
    text: String,
    icon: ImageVector,
    on: Boolean,
    onClick: () -> Unit,
) {
    // Wrapped in a Box so the whole chip toggles the filter on click.
    val interaction = rememberSource()
    // The interaction source tracks hover and press over the whole chip.
    Box(modifier = Modifier.fluentClickable(interaction, onClick = onClick)) {
        OneBChip(
            text = text,
            style = if (on) OneBChipStyle.Accent else OneBChipStyle.Neutral,
            icon = icon,
            height = 22.dp,
        )
    }
}

/**
 * A result row: 36dp tall, leading content, a title and an optional dimmer
 * subtitle after it.
 */
@Composable
private fun SearchItem(
    leading: @Composable () -> Unit,
    text: String,
    sub: String?,
    onClick: () -> Unit,
) {
    val c = OneBTheme.colors
    val interaction = rememberSource()
    val interactionState = rememberInteraction(interaction)
    // The background comes before clickable and padding, so the hover or pressed fill covers the
    // full row in the control shape, and the padding lies inside the clickable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .background(
                interactionState.blend(Color.Transparent, c.bgHover, c.bgPressed),
                OneBShapes.control,
            )
            .fluentClickable(interaction, onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Spacer(Modifier.width(10.dp))
        // Title and subtitle are each kept to one line.
        OneBText(text, style = OneBTheme.typography.body, color = c.text2, maxLines = 1)
        if (sub != null) {
            Spacer(Modifier.width(6.dp))
            OneBText(sub, style = OneBTheme.typography.body, color = c.text3, maxLines = 1)
        }
    }
}

@Composable
private fun MeAvatar() {
    val services = LocalServices.current
    val accounts by services.accounts.accounts.collectAsState()
    // With no accounts, firstAccount is null and only the spacer is drawn.
    val firstAccount = accounts.firstOrNull()
    val name = firstAccount?.defaultIdentity?.name
    // Without a named default identity only the spacing is kept.
    if (name == null) {
        Spacer(Modifier.width(8.dp))
        return
    }

    // The tooltip names the first account's identity, but its hint counts every account, using the
    // plural resource with the count as both quantity and argument.
    val accountCount = accounts.size
    OneBTooltip(
        text = name,
        hint = pluralStringResource(
            resource = Res.plurals.main_accounts_count,
            quantity = accountCount,
            accountCount,
        ),
    ) {
        meAvatarTooltipContent(name)
    }
}

@Composable
private fun meAvatarTooltipContent(name: String) {
    // The 24dp avatar is centred in a 32dp box, leaving 4dp on each side.
    Box(
        modifier = Modifier.size(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        OneBAvatar(
            name = name,
            size = 24.dp,
            modifier = Modifier.size(24.dp),
        )
    }
}

// Frames the title bar content. Without the system title bar the frame handles pointer
// input and, when a window scope is available, also acts as the window drag area.
@Composable
private fun titleBarBox(
    system: Boolean,
    chrome: WindowChrome,
    m: Modifier,
    content: @Composable () -> Unit,
) {
    // With the system title bar the frame is a plain Box, with no pointer handling and no window
    // dragging.
    if (system) {
        Box(m) { content() }
    } else {
        // Remembering the handler per chrome keeps the pointerInput keys stable, so the
        // double-click detector isn't restarted on every recomposition.
        val dragHandler = remember(chrome) { titleBarDragHandler(chrome) }
        // pointerInput restarts its detector only when chrome or the handler changes.
        val dm = m.pointerInput(chrome, dragHandler)
        // WindowDraggableArea needs the window scope, so without one the frame still takes
        // double-clicks but can't move the window.
        val scope = chrome.scope
        if (scope != null) {
            scope.WindowDraggableArea(dm) { content() }
        } else {
            Box(dm) { content() }
        }
    }
}

// Places the window control buttons with their localized labels.
@Composable
private fun titleBarControls(
    chrome: WindowChrome,
    buttons: List<WindowButton>,
    kind: WindowControlsKind,
) {
    // The labels triple always carries the maximize text; maximizeLabel switches to the restore
    // text while the window is maximized.
    OneBWindowControls(
        kind = kind,
        maximized = chrome.isMaximized,
        onMinimize = chrome.minimize,
        onMaximize = chrome.toggleMaximize,
        onClose = chrome.close,
        labels =
            Triple(
                stringResource(Res.string.window_minimize),
                stringResource(Res.string.window_maximize),
                stringResource(Res.string.window_close),
            ),
        maximizeLabel = if (chrome.isMaximized) stringResource(Res.string.window_restore) else stringResource(Res.string.window_maximize),
        buttons = buttons,
    )
}

// The title bar row: the leading window buttons, then the drag area holding the logo,
// app name, context label and sample-data badge.
@Composable
@Suppress("LongParameterList")
private fun TitleBarContent(
    leftButtons: List<WindowButton>,
    controls: @Composable (List<WindowButton>, WindowControlsKind) -> Unit,
    drag: @Composable (Modifier, @Composable () -> Unit) -> Unit,
    system: Boolean,
    colors: OneBColors,
    minimal: Boolean,
    context: String,
    services: MailServices,
    state: MainState,
) {
    Row(Modifier.fillMaxHeight(), verticalAlignment = Alignment.CenterVertically) {
        if (leftButtons.isNotEmpty()) {
            // Leading buttons always use the Neutral style, whatever window controls style is set.
            controls(leftButtons, WindowControlsKind.Neutral)
        }
        // The branding sits inside a drag frame, so pressing on the logo or text also moves the
        // window.
        drag(Modifier.fillMaxHeight()) {
            Row(Modifier.fillMaxHeight(), verticalAlignment = Alignment.CenterVertically) {
                // The 6dp gap appears only after leading buttons; without them the layout's 14dp
                // pad provides the margin.
                if (leftButtons.isNotEmpty()) {
                    Spacer(Modifier.width(6.dp))
                }
                // With system decor the logo and app name are skipped, and the context label below
                // uses bodyStrong after a 4dp gap instead of the divider and caption.
                if (!system) {
                    OneBLogo(24.dp)
                    Spacer(Modifier.width(12.dp))
                    OneBText(
                        stringResource(Res.string.app_name),
                        style = OneBTheme.typography.bodyStrong,
                        color = colors.text,
                        maxLines = 1,
                    )
                }
                if (!minimal) {
                    if (system) {
                        Spacer(Modifier.width(4.dp))
                        OneBText(
                            context,
                            style = OneBTheme.typography.bodyStrong,
                            color = colors.text,
                            maxLines = 1,
                        )
                    } else {
                        // A thin divider between the app name and the context label.
                        Spacer(Modifier.width(16.dp))
                        Box(Modifier.width(1.dp).height(18.dp).background(colors.stroke))
                        Spacer(Modifier.width(16.dp))
                        OneBText(
                            context,
                            style = OneBTheme.typography.caption,
                            color = colors.text3,
                            maxLines = 1,
                        )
                    }
                }
                // Flag sample data, except in screenshots.
                if (services.isFake && !state.shot.shot) {
                    // The badge is a pill with a warning tint, shown when services.isFake is set
                    // and the screen isn't a screenshot.
                    Spacer(Modifier.width(10.dp))
                    OneBText(
                        stringResource(Res.string.sample_data_badge),
                        Modifier
                            .background(colors.warningTint, OneBShapes.pill)
                            .padding(horizontal = 8.dp, vertical = 1.dp),
                        style = OneBTheme.typography.captionSmall,
                        color = colors.warning,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * One row per conversation among the hits, newest first: subject and account come from the
 * newest matching message, counts and flags from the matching messages.
 */
private fun searchRows(hits: List<SearchHit>): List<Conversation> =
    hits.map { it.message }.groupBy { it.conversationId }.map { (_, ms) -> conversationOf(ms) }
        .sortedByDescending { it.date }
