package com.zaldera.mail.ui.calm

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2a_none
import org.jetbrains.compose.resources.stringResource

// Shows a centered placeholder when there are no rows, otherwise a lazy list of the rows.
@Composable
private fun DecisionList(rows: List<Pair<String, Long>>, action: String, onAction: suspend (String) -> Unit) {
    val colors = OneBTheme.colors
    val typo = OneBTheme.typography
    // This scope survives recomposition and is cancelled when DecisionList leaves composition, so
    // suspend onAction work is cancelled with it.
    val scope = rememberCoroutineScope()
    val services = LocalServices.current
    if (rows.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            OneBText(stringResource(Res.string.pf2a_none), style = typo.body, color = colors.text3)
        }
        // Returning here skips the list and the clock-zone lookup. Compose allows an early return
        // because the placeholder and list are separate branches.
        return
    }
    // The zone is read only when there are rows to show.
    val zone = services.clock.zone
    LazyColumn(Modifier.fillMaxSize()) {
        decisionListContent(rows, colors, action, scope, onAction, typo, zone, this)
    }
}
