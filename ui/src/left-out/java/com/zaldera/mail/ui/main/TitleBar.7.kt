/*
 * Draws the app's title bar inside a window caption bar, with a hamburger and search box on the
 * left, a status badge in the center, and, once a session exists, a sync button, avatar and
 * account menu on the right. Typing and focus changes write straight into the shared MainState.
 * Every search, whether typed, picked or caused by a filter toggle, goes through searchBoxRun with
 * the same scope, recent-list holder and current filters. The badge reads only MainState flags.
 * Each account menu item closes the menu before it calls its callback.
 */
package com.zaldera.mail.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBAvatar
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.blend
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.icons.FluentIcons
import kotlinx.coroutines.launch

// Custom title bar: hamburger + search box (left) | center badge | sync button +
// avatar with account menu (right).
@Composable
fun TitleBar(
    state: MainState,
    services: MailServices,
    session: MailServices.UserSession?,
    onHamburger: () -> Unit,
    toolbar: ToolbarActions,
    onSignOut: () -> Unit,
    onAddAccount: () -> Unit,
    onSwitchAccount: (browserSession: String?, user: String?) -> Unit,
    modifier: Modifier = Modifier,
    onSettings: () -> Unit = {},
    onProfile: () -> Unit = {},
    onAliases: () -> Unit = {},
    onAppLock: () -> Unit = {},
) {
    // Read once per composition; the sync button's hover and pressed background and its icon tint
    // come from these colors.
    val colors = LocalOneBColors.current
    WindowCaptionBar(modifier) {
        // Holds only the hamburger and the search box, so the badge and account controls are laid
        // out after this row rather than inside it.
        Row(Modifier.padding(start = 8.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Calls the same onHamburger callback that the center badge's unread click uses.
            OneBIconButton(FluentIcons.AppsList, contentDescription = null, onClick = onHamburger)
            // Bound to this composition, so any coroutine that searchBoxRun starts in this scope
            // is cancelled when the title bar leaves the composition.
            val scope = rememberCoroutineScope()
            // Passed to searchBoxRun as the MutableState itself rather than a delegated value, so
            // a run can replace the list and SearchSuggestions recomposes from recent.value.
            // remember reads SearchBoxStore.brush() only on first composition.
            val recent = remember { mutableStateOf(SearchBoxStore.brush()) }
            // Each toggle lambda assigns filters before it calls searchBoxRun, so the run reads
            // the new value. For example, with from=false and to=true, toggling From gives
            // from=true and to=false, and the search re-runs with those flags. The filters reset
            // to SearchFilters() defaults whenever the title bar leaves the composition.
            var filters by remember { mutableStateOf(SearchFilters()) }
            // Each quick filter toggle updates the filters and re-runs the current search
            // without adding it to the recent list.
            OneBSearchBox(
                value = state.searchText,
                onValueChange = {
                    state.searchText = it
                },
                placeholder = "Search mail and people (try from:name@domain)",
                modifier = Modifier.width(540.dp)
                    .padding(horizontal = 8.dp)
                    .onFocusChanged { state.searchFocused = it.hasFocus },
                onRun = {
                    searchBoxRun(state, scope, recent, services, it, filters, true)
                },
                sheetContent = {
                    com.zaldera.mail.designsystem.SearchSuggestions(
                        recent = recent.value,
                        onPick = { q ->
                            state.searchText = q
                            searchBoxRun(state, scope, recent, services, q, filters, false)
                        },
                        facetFrom = filters.from,
                        facetTo = filters.to,
                        facetAttachments = filters.attachments,
                        facetFlagged = filters.flagged,
                        facetUnread = filters.unread,
                        onToggleFrom = {
                            // from and to exclude each other
                            filters = filters.copy(from = !filters.from, to = false)
                            searchBoxRun(state, scope, recent, services, state.searchText, filters, false)
                        },
                        onToggleTo = {
                            filters = filters.copy(from = false, to = !filters.to)
                            searchBoxRun(state, scope, recent, services, state.searchText, filters, false)
                        },
                        onToggleAttachments = {
                            filters = filters.copy(attachments = !filters.attachments)
                            searchBoxRun(state, scope, recent, services, state.searchText, filters, false)
                        },
                        onToggleFlagged = {
                            filters = filters.copy(flagged = !filters.flagged)
                            searchBoxRun(state, scope, recent, services, state.searchText, filters, false)
                        },
                        onToggleUnread = {
                            filters = filters.copy(unread = !filters.unread)
                            searchBoxRun(state, scope, recent, services, state.searchText, filters, false)
                        },
                    )
                },
            )
        }

        // Center badge: an error replaces the syncing state; an empty error message
        // gets a generic label.
        CenterBadge(
            if (state.hasError)
                CenterBadgeState(0, hasError = true, errorText = state.hasErrorMessage.ifEmpty { "Connection error" })
            else
                CenterBadgeState(state.unreadCount, syncing = state.syncing, syncText = "Syncing mailbox\u2026"),
            onUnreadClick = onHamburger,
        )

        // When session is null, the sync button, avatar, menu and multi-account badge are all left
        // out. The smart cast lets the menu read session.meDisplayName without a null check.
        if (session != null) {
            // Remembered inside this branch, so the flag starts as false again each time a session
            // appears. Every item resets it before its callback runs, so the menu is already
            // closed when navigation or sign-out happens.
            val menuOpen = remember { mutableStateOf(false) }
            // The anchor slot holds the sync button and the trailing content holds the avatar, so
            // the menu is attached to this whole right-hand group.
            M3MenuAnchor(
                expanded = menuOpen.value,
                onDismissRequest = { menuOpen.value = false },
                anchor = {
                    // 36×36 sync button: a click runs the sync and spins the arrow icon.
                    val scope = rememberCoroutineScope()
                    val angle = remember { Animatable(0f) }
                    val src = remember { MutableInteractionSource() }
                    val fr = com.zaldera.mail.designsystem.rememberInteractionFractions(src)
                    Box(
                        Modifier.width(36.dp).height(36.dp).background(
                            blend(
                                fr,
                                Color.Transparent,
                                colors.bgHover, colors.bgPressed,
                            ),
                            OneBShapes.control,
                        )
                            .fluentClickable(src, onClick = { toolbar.sync(); scope.launch { spinSyncAngle(angle) } }),
                        contentAlignment = Alignment.Center,
                    ) { OneBIcon(FluentIcons.ArrowSync, null, Modifier.rotate(angle.value), tint = colors.text2) }
                },
                menu = {
                    M3MenuItem("Profile", session.meDisplayName, onClick = { menuOpen.value = false; onProfile() })
                    M3MenuDivider()
                    M3MenuItem("Aliases & Send As", "Who you can send as; default from", onClick = { menuOpen.value = false; onAliases() })
                    M3MenuItem("Settings", "Contacts, backups and sync", onClick = { menuOpen.value = false; onSettings() })
                    M3MenuItem("App Lock", "Require login only", onClick = { menuOpen.value = false; onAppLock() })
                    M3MenuDivider()
                    M3MenuItem("Switch account", "Pick another mailbox", onClick = { menuOpen.value = false; onSwitchAccount(null, null) })
                    M3MenuItem("Sign out", "Local data stays available offline", onClick = { menuOpen.value = false; onSignOut() })
                },
            ) {
                // Uses slightly more padding on the right than on the left, which keeps the avatar
                // away from the caption bar's edge.
                Box(Modifier.padding(start = 10.dp, end = 12.dp)) {
                    // When displayUser is empty, a fixed label is passed instead, so the avatar
                    // always gets non-empty text to draw from.
                    OneBAvatar(state.displayUser.ifEmpty { "Proton Mail" }, size = 32.dp)
                }
            }
            // Non-clickable hint that another mailbox is signed in.
            if (state.multiAccount) {
                // Shown only while state.multiAccount is true. Its text is always the constant "2"
                // and does not come from any count in MainState.
                com.zaldera.mail.designsystem.OneBBadge("2", variant = com.zaldera.mail.designsystem.BadgeVariant.Neutral, shape = OneBBadgeShape.Rounded)
            }
        }
    }
}
