package com.zaldera.mail.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.designsystem.OneBSearchField
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_search_all
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

// The SearchBox composable keeps the search text, the filter state and the recent
// searches, runs the debounced search, suggests people and handles the keyboard in
// the search field.
@Composable
private fun SearchBox(state: MainState, focus: FocusRequester) {
    val services = LocalServices.current
    val colors = OneBTheme.colors

    var filters by remember { mutableStateOf(SearchFilters()) }
    val recent = remember { mutableStateOf(emptyList<String>()) }
    val scope = rememberCoroutineScope()

    // Runs a search only for a query of 2+ chars or with a status filter; otherwise
    // the open search is dropped. Stored queries are added to the recent searches.
    fun submit(text: String, f: SearchFilters, store: Boolean) {
        val anyFilter = f.unread || f.flagged || f.attachments
        // Trimming first means whitespace-only text counts as empty; " a " trims to "a" (length 1)
        // and is dropped unless a status filter is on.
        if (text.trim().length < 2 && !anyFilter) {
            if (state.search != null) state.search = null
            return
        }
        val q = text.trim()
        // Newest first: distinct() keeps the first occurrence, so re-running a query moves it to
        // the front instead of duplicating it, and the list is capped at 6.
        if (store) recent.value = (listOf(q) + recent.value).distinct().take(6)
        scope.launch {
            // If building the query throws, the error is swallowed and the previous search stays
            // in place.
            runCatching {
                state.search = com.zaldera.mail.core.model.SearchQuery(
                    text = q, unreadOnly = f.unread, flaggedOnly = f.flagged,
                    hasAttachment = f.attachments,
                    folder = if (f.thisFolder) state.folder else null,
                    mode = com.zaldera.mail.core.model.SearchMode.PRECISE)
            }
        }
    }

    // People suggestions for the query. Re-run when the focus state flips so they
    // don't linger after the field loses focus.
    val people by produceState(initialValue = listOf<Address>(), state.searchText, state.searchFocused) {
        // produceState restarts whenever the text or focus changes; a failed lookup shows no
        // suggestions, and at most 3 people are requested.
        value = if (state.searchFocused) runCatching {
            services.search.suggestPeople(state.searchText, 3)
        }.getOrDefault(emptyList()) else emptyList()
    }

    LaunchedEffect(state.searchText) {
        if (state.searchText.isBlank()) {
            // Drop the search only when no status filter applies.
            if (state.search != null && !filters.attachments && !filters.flagged && !filters.unread)
                state.search = null
            return@LaunchedEffect
        }
        // Debounce typing so a search doesn't fire per keystroke.
        kotlinx.coroutines.delay(300)
        submit(state.searchText, filters, store = false)
    }

    val searchHint = stringResource(Res.string.main_search_all)

    // Enter runs the search and stores it; Escape clears the query and the filters.
    val onKey: (KeyEvent) -> Boolean = { e ->
        if (e.type != KeyEventType.KeyDown) false else when (e.key) {
            // Returning true consumes Enter, so the field never receives it.
            Key.Enter, Key.NumPadEnter -> { submit(state.searchText, filters, store = true); true }
            Key.Escape -> {
                // Returning false lets the Escape event continue to the field and its parents
                // after clearing.
                state.searchText = ""; state.search = null; filters = SearchFilters()
                false
            }
            else -> false
        }
    }

    OneBSearchField(
        value = state.searchText,
        onValueChange = { state.searchText = it },
        placeholder = searchHint,
        modifier = Modifier.onPreviewKeyEvent(onKey)
            .onFocusChanged { state.searchFocused = it.isFocused || it.hasFocus },
        shortcut = "Ctrl+E",
        focusRequester = focus,
        focusRequested = state.shot.searchFocus,
        content = {
            // Recent searches while the field is focused and still empty.
            if (state.searchFocused && state.searchText.isBlank() && recent.value.isNotEmpty()) {
                com.zaldera.mail.designsystem.CardSurface(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                    Column(Modifier.padding(10.dp)) {
                        recent.value.forEach { q ->
                            Text(q, color = colors.textPrimary, maxLines = 1,
                                modifier = Modifier.fillMaxWidth().clickable {
                                    state.searchText = q
                                    submit(q, filters, store = true)
                                }.padding(vertical = 4.dp))
                        }
                    }
                }
            }
            // People suggestions (contacts matching the query).
            if (people.isNotEmpty()) {
                com.zaldera.mail.designsystem.CardSurface(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                    Column(Modifier.padding(10.dp)) {
                        people.forEach { p ->
                            Column(Modifier.fillMaxWidth().clickable {
                                    // Only the text is set; the debounced effect then runs the
                                    // search without storing it in recent searches.
                                    state.searchText = p.email
                                }.padding(vertical = 4.dp)) {
                                Text(p.name, color = colors.textPrimary, maxLines = 1)
                                Text(p.email, color = colors.textTertiary, maxLines = 1)
                            }
                        }
                    }
                }
            }
        },
    )
}
