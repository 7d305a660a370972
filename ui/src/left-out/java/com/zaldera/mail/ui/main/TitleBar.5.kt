/*
 * Draws the top bar and runs mail searches from it. A search starts when Enter is released in the
 * text field or when a recent term is picked. The local `run` function cancels any search still
 * running. It then builds a `SearchQuery` from the text and `filters`, groups the hits into
 * `Conversation` rows, and publishes them through the shared `MainState` (`search`, `selected`).
 * Recent terms live in remembered state that is read from the setting store once. Equal-weight
 * left and right areas keep the search box centred.
 */
package com.zaldera.mail.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.ViewSidebar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldera.mail.core.api.SearchQuery
import com.zaldera.mail.core.model.Conversation
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * The top bar — two title-bar areas of equal width framing a centred search box: the traffic
 * lights + sidebar toggle pin to the far left, and the menu toggle pins to the far right.
 */
@Composable
internal fun SearchBox(state: MainState, mobile: Boolean = false) {
    val services = LocalServices.current
    // Without remember keys, the setting store is read only when this composable first enters
    // composition. After that, the list changes only through `run`.
    val recent = remember { mutableStateOf(Settings.recentSearches(services.db.settingStore)) }
    val scope = rememberCoroutineScope()

    var filters by remember { mutableStateOf(SearchFilters()) }
    // Holds the in-flight search so that the next `run` can cancel it before starting another.
    val searchJob = remember { mutableStateOf<Job?>(null) }

    // The `remember` parameter shadows Compose's `remember` inside this function. It only decides
    // whether the term is added to the recent list.
    fun run(text: String, f: SearchFilters, remember: Boolean) {
        // Cancelling first, together with `ensureActive` below, stops an older, slower search from
        // overwriting newer results.
        searchJob.value?.cancel()
        // Blank text with no attachment, flagged or unread filter clears the results instead of
        // searching. This also holds when only the from/to toggles are on.
        if (text.isBlank() && !f.attachments && !f.flagged && !f.unread) { state.search = null; return }
        searchJob.value = scope.launch {
            // With the from or to filter on, the text goes to those fields and the free-text field
            // is left empty. For example, from on and "ana" gives text "", from "ana", to null.
            // Each boolean filter maps off to null (no constraint), not to false.
            val q = SearchQuery(
                text = if (!f.from && !f.to) text else "",
                from = if (f.from && text.isNotBlank()) text else null,
                to = if (f.to && text.isNotBlank()) text else null,
                hasAttachments = if (f.attachments) true else null,
                isFlagged = if (f.flagged) true else null,
                isUnread = if (f.unread) true else null,
            )
            // Results are capped at 500 hits. Any failure is caught and becomes an empty list, so
            // an error looks like "no matches".
            val hits = runCatching { services.search.search(q, 500) }
                .getOrDefault(emptyList())
            // Counts cover only matching messages. Three hits in one conversation, two of them
            // unseen, give messageCount 3 and unreadCount 2.
            val conversations = hits
                .groupBy { it.message.conversationId }
                .map { (cid, hs) ->
                    val latest = hs.maxBy { it.message.date }.message
                    Conversation(
                        id = cid,
                        accountId = latest.accountId,
                        subject = latest.subject,
                        latest = latest,
                        participants = hs.map { it.message.from }.distinctBy { it.email },
                        messageCount = hs.size,
                        unreadCount = hs.count { !it.message.flags.seen },
                        hasAttachments = hs.any { it.message.hasAttachments },
                        isFlagged = hs.any { it.message.flags.flagged },
                        isMuted = false,
                        folderIds = hs.map { it.message.folderId }.toSet(),
                    )
                }
                .sortedByDescending { it.latest.date }
            // Throws if this job was cancelled meanwhile, so a superseded search never writes
            // state.
            ensureActive()
            state.search = SearchResults(text, conversations)
            // Clears the selection, since the old selection may not be among the new results.
            state.selected = null
            if (remember && text.isNotBlank()) {
                // Puts the newest term first, removes its earlier copy and keeps five. For
                // example, ["a","b"] after searching "b" becomes ["b","a"].
                recent.value = (listOf(text) + recent.value.filter { it != text }).take(5)
            }
        }
    }

    // The left and right rows both take weight 1f, so the search box stays centred whatever each
    // side holds.
    Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = if (mobile) 8.dp else 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Left area: traffic-light spacer + sidebar toggle.
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // An empty 60dp box reserves room for the window's traffic-light controls.
            Box(modifier = Modifier.width(60.dp).align(Alignment.CenterVertically))
            // Flips the shared `railOpen` flag, which shows or hides the folder panel.
            IconButton(onClick = { state.railOpen = !state.railOpen }, modifier = Modifier.alpha(0.78f)) {
                Icon(Icons.Outlined.ViewSidebar, contentDescription = state.tr("Toggle folder panel"), modifier = Modifier.size(16.dp))
            }
        }
        // Centre search box — fixed width, content centred.
        // On mobile: flexible width so it fills available space.
        Box(modifier = Modifier
            .then(if (mobile) Modifier.weight(2f) else Modifier.width(340.dp))
            .height(26.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(SearchFieldBackground)
            .padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(imageVector = Icons.Outlined.Search, contentDescription = null, tint = FixedTextMuted, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(6.dp))
                BasicTextField(
                    value = state.searchQuery,
                    onValueChange = { state.searchQuery = it },
                    modifier = Modifier.weight(1f).onKeyEvent {
                        // Reacting only to KeyUp runs one search per press. Returning true
                        // consumes Enter so the field does not handle it too.
                        if (it.key == Key.Enter && it.type == KeyEventType.KeyUp) { run(state.searchQuery, filters, true); true } else false
                    },
                    singleLine = true,
                    textStyle = TextStyle(fontSize = 11.sp, color = FixedTextPrimary),
                    cursorBrush = SolidColor(FixedTextPrimary),
                    decorationBox = { inner ->
                        if (state.searchQuery.isEmpty()) Text(state.tr("Search"), color = FixedTextMuted, fontSize = 11.sp)
                        inner()
                    },
                )
                // The history button is shown only while at least one recent term exists.
                if (recent.value.isNotEmpty()) {
                    // This menu-open state is remembered inside the conditional, so it resets
                    // whenever the history button leaves and re-enters composition.
                    var open by remember { mutableStateOf(false) }
                    Box {
                        Icon(
                            Icons.Outlined.History, contentDescription = state.tr("Recent searches"),
                            tint = if (open) MailColors.Accent else FixedTextMuted,
                            modifier = Modifier.size(14.dp).clickable { open = !open },
                        )
                        // Placed in the same `Box` as the icon so the dropdown anchors to the
                        // history button.
                        DropdownMenu(
                            expanded = open,
                            onDismissRequest = { open = false },
                            containerColor = MailColors.TitleBar,
                            shape = RoundedCornerShape(12.dp),
                        ) {
                            for (term in recent.value) {
                                // Picking a term fills the field, closes the menu and reruns that
                                // search with the current filters. This also moves the term to the
                                // front of the recent list.
                                DropdownMenuItem(
                                    text = { Text(term, fontSize = 12.sp, maxLines = 1) },
                                    onClick = {
                                        state.searchQuery = term
                                        open = false
                                        run(term, filters, true)
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
        // Right area: menu toggle.
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
            // The right area is end-aligned so the menu toggle sits at the far right.
            MenuToggle(state)
        }
    }
}
