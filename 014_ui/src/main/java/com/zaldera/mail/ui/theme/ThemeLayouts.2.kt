package com.zaldera.mail.ui.theme

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.main.MailActions
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.main.ReadingPaneHost
import com.zaldera.mail.ui.main.LocalReadingPaneSlot
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf6_table_narrow
import org.jetbrains.compose.resources.stringResource
import java.util.Comparator

/**
 * Table layout. The split fraction comes from an in-progress drag, else the saved
 * message list height, else 0.4.
 */
@Composable
fun TablePanes(
    state: MainState, actions: MailActions, folders: List<Folder>, modifier: Modifier,
) {
    val services = LocalServices.current
    val settings by services.settings.values.collectAsState()
    val pane = LocalReadingPaneSlot.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Null means no drag is in progress, so the fraction falls through to the saved value.
    var dragHeight by remember { mutableStateOf<Float?>(null) }
    val fraction = dragHeight ?: settings.messageListHeight ?: 0.4f

    BoxWithConstraints(modifier) {
    }
}

/**
 * One-time, per session, notice that the window is too narrow for the table, shown
 * as a toast.
 */
@Composable
fun TableTooNarrowNotice(state: MainState) {
    val message = stringResource(Res.string.pf6_table_narrow)
    LaunchedEffect(Unit) {
        // The flag lives in ThemeSession, not in remembered state, so leaving and re-entering the
        // table does not toast again. The state passed in must be a ReadingPaneHost, or the cast
        // throws.
        if (!ThemeSession.tableNarrowShown) {
            ThemeSession.tableNarrowShown = true
            (state as ReadingPaneHost).showToast(message)
        }
    }
}

/**
 * Sort the table rows by the chosen column; sender and subject come from the newest
 * message. The date is always a tie-break so equal values stay newest-first.
 */
fun sortTable(
    rows: List<Conversation>, sort: TableSort, descending: Boolean,
    accountName: (Conversation) -> String,
): List<Conversation> {
    val compare: Comparator<Conversation> =
        when (sort) {
            TableSort.RECEIVED -> compareBy<Conversation> { it.date }
            TableSort.FROM -> compareBy<Conversation, String>(String.CASE_INSENSITIVE_ORDER) { it.latest.from.display }
            // A blank subject on the newest message falls back to the conversation's own subject.
            TableSort.SUBJECT -> compareBy<Conversation, String>(String.CASE_INSENSITIVE_ORDER) { it.latest.subject.ifBlank { it.subject } }
            TableSort.ACCOUNT -> compareBy<Conversation, String>(String.CASE_INSENSITIVE_ORDER) { accountName(it) }
        }.thenByDescending { it.date }
    // reversed() also flips the date tie-break, so in descending order equal values run
    // oldest-first. sortedWith is stable, so rows with equal date keep their input order.
    return rows.sortedWith(if (descending) compare.reversed() else compare)
}
