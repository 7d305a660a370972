/*
 * Builds the Compose UI for special conversation lists, the snooze menus and the schedule-send
 * notice bars. SpecialList reads accounts, settings and the view's rows from LocalMailServices and
 * groups the rows under a label built from each row's time. Each group gets a sticky header that
 * folds it away. The ribbon button and SnoozeHost share SnoozeMenuContent, and choosing a custom
 * time sets state.snoozeChoose, which SnoozeHost shows as a date-time dialog. The
 * snoozeEarlyOnReply setting is read when a time is picked and is changed through an asynchronous
 * settings update.
 */
package com.zaldera.mail.ui.main

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zaldera.mail.R
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBMenuScope
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.launch

/* ------------------------------ Special lists ------------------------------ */

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SpecialList(
    state: MainState,
    view: SpecialView,
    actions: MailActions,
    modifier: Modifier = Modifier
) {
    val services = LocalMailServices.current
    val accounts by services.accounts.observeAccounts().collectAsStateWithLifecycle(emptyList())
    val settings by services.settings.observe().collectAsStateWithLifecycle(AppSettings())
    // Keyed on view so the flow is created once per view instead of on every recomposition, which
    // would restart the collection.
    val rows by remember(view) { services.mail.observeSpecial(view) }.collectAsStateWithLifecycle(emptyList())
    // Group labels the user has folded away.
    val collapsed = remember(view) { mutableStateMapOf<String, Boolean>() }
    // Remembered once, so group labels and row times are all measured against one fixed instant
    // for the life of this composition.
    val now = remember { Instant.now() }
    val zone = ZoneId.systemDefault()
    val locale = Locale.getDefault()
    // The set of the user's own addresses, rebuilt only when the account list changes.
    val own = remember(accounts) { accounts.map { it.address }.toSet() }
    // groupBy keeps labels in the order they first appear, so group order follows the row order
    // from observeSpecial; toList turns the map into label and rows pairs.
    val groups = remember(rows, now, zone, locale) {
        rows.groupBy { specialGroupLabel(it.at, now, zone, locale) }.toList()
    }
    val accountColors = state.accountColors
    Box(modifier) {
        LazyColumn(Modifier.fillMaxWidth()) {
            for ((label, groupRows) in groups) {
                // A label with no entry counts as expanded, so the map only needs labels the user
                // has toggled.
                val closed = collapsed[label] == true
                // The header key depends only on the label, so a header keeps its identity when
                // rows are regrouped.
                stickyHeader(key = "g-$label") {
                    SpecialGroupHeader(
                        label,
                        !closed,
                        remember(collapsed, label, closed) { { collapsed[label] = !closed } }
                    )
                }
                // A folded group emits only its header.
                if (!closed) {
                    // LazyColumn needs keys that are unique across the list, so each conversation
                    // id and time pair must be unique among the rows.
                    items(groupRows, key = { it.conversation.id.value + it.at }) { row ->
                        SpecialRowCard(
                            row = row,
                            state = state,
                            accountColors = accountColors,
                            view = view,
                            own = own,
                            actions = actions,
                            now = now,
                            zone = zone,
                            locale = locale,
                            settings = settings,
                            accounts = accounts
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun SpecialGroupHeader(label: String, expanded: Boolean, onToggle: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the label all spare width and pushes the arrow to the end of the row.
        Text(label, modifier = Modifier.weight(1f))
        Icon(
            if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
            contentDescription = null
        )
    }
}

/* ------------------------------ Snooze ------------------------------ */

@Composable
private fun OneBMenuScope.SnoozeMenuContent(
    c: Conversation?,
    onPick: (Instant, Boolean) -> Unit,
    onChoose: () -> Unit
) {
    val services = LocalMailServices.current
    val settings by services.settings.observe().collectAsStateWithLifecycle(AppSettings())
    val scope = rememberCoroutineScope()
    // Preset times come from the current instant each time the menu content composes, and they are
    // disabled when there is no conversation.
    snoozePresets(Instant.now()).forEach { (label, at) ->
        item(label, enabled = c != null) { onPick(at, settings.snoozeEarlyOnReply) }
    }
    // The toggle saves in a coroutine, so onPick receives whatever value the collected settings
    // held at the moment of the click.
    checkItem(
        stringResource(R.string.snooze_early_on_reply),
        checked = settings.snoozeEarlyOnReply,
        onCheckedChange = { v ->
            scope.launch { services.settings.update { it.copy(snoozeEarlyOnReply = v) } }
        }
    )
    item(stringResource(R.string.snooze_choose), enabled = c != null, onClick = onChoose)
}

@Composable
fun SnoozeRibbonButton(state: MainState, actions: MailActions) {
    var open by remember { mutableStateOf(false) }
    val sel = actions.selection
    Box {
        RibbonButton(
            glyph = OneBGlyph.Snooze,
            label = stringResource(R.string.snooze),
            enabled = sel != null,
            onClick = { open = true }
        )
        OneBMenu(expanded = open, onDismissRequest = { open = false }) {
            // The pick lambda reads actions.selection again when it runs rather than using sel, so
            // it snoozes whatever is selected at that moment.
            SnoozeMenuContent(
                sel,
                remember(actions) {
                    { at: Instant, early: Boolean ->
                        actions.selection?.let { actions.snooze(it, at, early) }
                    }
                },
                remember(state, actions) { { state.snoozeChoose = actions.selection } }
            )
        }
    }
}

@Composable
fun SnoozeHost(state: MainState, actions: MailActions) {
    val r = state.snoozeRequest
    // The menu is open while a request exists, and dismissing it clears the request.
    OneBMenu(expanded = r != null, onDismissRequest = { state.snoozeRequest = null }) {
        val c = r?.conversation
        // Choosing a custom time hands the request's conversation to snoozeChoose, which opens the
        // dialog below.
        SnoozeMenuContent(
            c,
            remember(c, actions) {
                { at: Instant, early: Boolean ->
                    c?.let { actions.snooze(it, at, early) }
                }
            },
            remember(state, c) { { state.snoozeChoose = c } }
        )
    }
    // In this file the dialog is only drawn here, whether snoozeChoose was set from this menu or
    // from the ribbon button.
    state.snoozeChoose?.let { c ->
        SnoozeChooseDialog(onDismiss = { state.snoozeChoose = null }) {
            val services = LocalMailServices.current
            val settings by services.settings.observe().collectAsStateWithLifecycle(AppSettings())
            SnoozeDateTimePicker(
                onPick = { at ->
                    state.snoozeChoose = null
                    actions.snooze(c, at, settings.snoozeEarlyOnReply)
                }
            )
        }
    }
}

/* ----------------------------- Schedule-send ----------------------------- */

@Composable
fun ScheduleNoticeBars(state: MainState) {
    val services = LocalMailServices.current
    // The early return comes before the outbox flow is collected, so nothing is observed while
    // notices are hidden.
    if (!state.showScheduleNotices) return
    val notices by services.outbox.observeNotices().collectAsStateWithLifecycle(emptyList())
    // One bar is drawn for each notice, in the order the flow gives them.
    notices.forEach { n -> ScheduleNoticeBar(n, state) }
}
