/*
 * Builds the search field of the main title bar and the dropdown beneath it, which holds filter
 * chips, recent searches and people suggestions. SearchBox keeps the chosen filters and the
 * recent-search list as local composition state. Every chip, recent entry or person it shows
 * updates that state or the shared search text, then goes through the local run helper, which
 * launches state.search on a composition-bound coroutine. SearchSection, FilterChip and SearchItem
 * only draw rows and headers and call back on click.
 */
package com.zaldera.mail.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldera.mail.designsystem.AppSpacing
import com.zaldera.mail.designsystem.LocalOneBColors
import com.zaldera.mail.designsystem.OneBAvatar
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBSearchField
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_filter_attachments
import com.zaldera.mail.ui.resources.main_filter_flagged
import com.zaldera.mail.ui.resources.main_filter_from
import com.zaldera.mail.ui.resources.main_filter_to
import com.zaldera.mail.ui.resources.main_filter_unread
import com.zaldera.mail.ui.resources.main_search_filters
import com.zaldera.mail.ui.resources.main_search_people
import com.zaldera.mail.ui.resources.main_search_recent
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

// ---------------------------------------------------------------------------
// Live search dropdown (Search filters / Recent / From people)

@Composable
private fun SearchBox(state: MainState, focus: FocusRequester) {
    val colors = LocalOneBColors.current
    val services = LocalServices.current
    val scope = rememberCoroutineScope()
    // Held with remember, so the filters last only while SearchBox stays in composition. Each chip
    // flips exactly one flag through copy and leaves the others as they are.
    var filters by remember { mutableStateOf(SearchFilters()) }
    // Most recent entry first, with no duplicates. It lives only in memory for as long as this
    // composable stays composed.
    val recent = remember { mutableStateOf(emptyList<String>()) }
    // Collected as Compose state, so the people section recomposes whenever the flow emits a new
    // list.
    val people by state.people.collectAsState()

    // Runs a search; when save is set the text is also kept as a recent search.
    fun run(text: String, f: SearchFilters, save: Boolean) {
        // Blank text is still searched but never saved. Example: recent is ["a","b"]; submitting
        // "b" gives ["b","a"], because the entry moves to the front instead of being added twice.
        if (save && text.isNotBlank()) recent.value = listOf(text) + recent.value.filter { it != text }
        // Each call launches its own coroutine in the composition scope, so the search can suspend
        // without blocking the UI. Earlier launches are not cancelled here.
        scope.launch { state.search(services, text, f) }
    }

    // The trailing lambda is the dropdown content shown under the field.
    OneBSearchField(
        value = state.searchText,
        onValueChange = { state.searchText = it },
        focusRequester = focus,
        onSubmit = { run(it, filters, true) },
    ) {
        SearchSection(stringResource(Res.string.main_search_filters))
        FlowRow(
            Modifier.padding(start = 8.dp, end = 8.dp, top = 4.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            FilterChip(stringResource(Res.string.main_filter_from), FluentIcons.person, filters.from) {
                // The new value is assigned before run, so run gets the toggled filters. Chip
                // toggles pass save = false, so they never add the text to the recent list.
                filters = filters.copy(from = !filters.from)
                run(state.searchText, filters, false)
            }
            FilterChip(stringResource(Res.string.main_filter_to), FluentIcons.people, filters.to) {
                filters = filters.copy(to = !filters.to)
                run(state.searchText, filters, false)
            }
            FilterChip(stringResource(Res.string.main_filter_attachments), FluentIcons.attach, filters.attachments) {
                filters = filters.copy(attachments = !filters.attachments)
                run(state.searchText, filters, false)
            }
            FilterChip(stringResource(Res.string.main_filter_flagged), FluentIcons.flag, filters.flagged) {
                filters = filters.copy(flagged = !filters.flagged)
                run(state.searchText, filters, false)
            }
            FilterChip(stringResource(Res.string.main_filter_unread), FluentIcons.mailUnread, filters.unread) {
                filters = filters.copy(unread = !filters.unread)
                run(state.searchText, filters, false)
            }
        }
        // The header and the entries appear only when at least one search has been saved.
        if (recent.value.isNotEmpty()) {
            SearchSection(stringResource(Res.string.main_search_recent))
            for (r in recent.value) {
                // Choosing a recent entry copies it into the field and searches again with the
                // current filters. Because save is true, the entry also moves back to the front.
                SearchItem({ OneBIcon(FluentIcons.clock, null, tint = colors.text3) }, r, null) {
                    state.searchText = r
                    run(r, filters, true)
                }
            }
        }
        if (people.isNotEmpty()) {
            SearchSection(stringResource(Res.string.main_search_people))
            for (p in people) {
                SearchItem({ OneBAvatar(p.display, 24.dp) }, p.display, p.email) {
                    // Picking a person searches for mail from that address.
                    state.searchText = p.email
                    // Only from and to change; the remaining flags carry over. Example: {to=true,
                    // unread=true} becomes {from=true, to=false, unread=true}.
                    filters = filters.copy(from = true, to = false)
                    run(p.email, filters, true)
                }
            }
        }
    }
}

/**
 * An extension on ColumnScope, so it can only be called inside column content such as the dropdown
 * body. The scope itself is not used.
 */
@Composable
private fun ColumnScope.SearchSection(text: String) {
    val colors = LocalOneBColors.current
    Text(
        text,
        color = colors.text3,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.sp,
        modifier = Modifier.padding(AppSpacing.Menu.sectionHeaderInset),
    )
}

/**
 * The on flag picks the background, border and icon tint. clip comes before background so the fill
 * follows the rounded shape, and clickable comes before padding so the padding is part of the
 * touch area.
 */
@Composable
private fun FilterChip(text: String, icon: ImageVector, on: Boolean, onClick: () -> Unit) {
    val colors = LocalOneBColors.current
    Row(
        Modifier.clip(RoundedCornerShape(AppSpacing.Pill.radius))
            .background(if (on) colors.controlActive else colors.surface)
            .border(1.dp, if (on) colors.cardSelectedBorder else colors.border, RoundedCornerShape(AppSpacing.Pill.radius))
            .clickable(onClick = onClick)
            .padding(AppSpacing.Pill.padding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBIcon(icon, null, Modifier, 12.dp, if (on) colors.decor else colors.text2)
        Spacer(Modifier.width(4.dp))
        Text(text, color = colors.text, fontSize = 11.sp)
    }
}

/**
 * One dropdown row: a leading slot, a main line and an optional second line. The click area spans
 * the full width.
 */
@Composable
private fun SearchItem(leading: @Composable () -> Unit, text: String, sub: String?, onClick: () -> Unit) {
    val colors = LocalOneBColors.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Spacer(Modifier.width(8.dp))
        // Weight 1f gives the text column the width the leading slot leaves over, so long strings
        // end in an ellipsis instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(text, color = colors.text, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // When sub is null the row shows only one line.
            sub?.let { Text(it, color = colors.text3, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
}
