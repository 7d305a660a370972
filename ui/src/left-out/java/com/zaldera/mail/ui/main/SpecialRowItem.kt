/*
 * Draws one row of the Snoozed or Scheduled list, looking up the SpecialRow at the given index and
 * passing its conversation to ConversationRow with fixed flags, no-op callbacks and a status chip
 * of an icon plus the row's time text.
 */
package com.zaldera.mail.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.ConversationId
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.common.ProIcons
import com.zaldera.mail.ui.common.ProTime
import com.zaldera.mail.core.api.AppSettings
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/** Row cell shared by the Snoozed and Scheduled lists. */
private class SpecialRowItem(
    private val items: List<SpecialRow>,
    private val state: MainState,
    private val accountColors: Map<AccountId, Color>,
    private val view: SpecialView,
    private val own: Set<String>,
    private val actions: MailActions,
    private val now: Instant?,
    private val zone: ZoneId?,
    private val locale: Locale?,
    private val settingsState: State<AppSettings>,
    private val accountsState: State<List<Account>>,
) {
  /**
   * The index must lie within items, or the lookup throws.
   */
  @Composable
  operator fun LazyItemScope.invoke(index: Int) {
    val row = items[index]
    val c = row.conversation
    val selected = state.selected == c.id
    val accentColor = accountColors[c.accountId]
    val conversationSettings = settingsState.value.conversations
    // Only the Scheduled view shows rows in sent mode.
    val isSent = view == SpecialView.SCHEDULED
    // The chip label comes from the first account in the list, not the row's own account, and is
    // null when there are no accounts or no default identity.
    val providerChip = accountsState.value.firstOrNull()?.defaultIdentity?.let { it.name }
    // A missing map entry counts as not removing.
    val removing = state.removing[c.id] == true
    val onSelectCallback = remember { { _: ConversationId -> } }
    // Keyed on state and conversation, so a reused row gets a new lambda that records its new id.
    val onHoverCallback = remember(state, c) { { state.hoveredId = c.id } }
    val onUnhoverCallback = remember { { } }
    val onPointerCallback = remember { { _: Offset -> } }
    val statusIndicator = if (view == SpecialView.SCHEDULED) FluentIcons.mailClock else ProIcons.snooze
    // now, zone and locale must all be set here, since any null throws NullPointerException.
    val whenText = ProTime.rowWhen(row.at, now!!, zone!!, locale!!)
    com.zaldera.mail.ui.main.ConversationRow(
        mail = c,
        selected = selected,
        hovered = false,
        accountColor = accentColor,
        perConvAvatars = conversationSettings,
        cleanSweep = false,
        sentMode = isSent,
        own = own,
        providerChipLabel = providerChip,
        removing = removing,
        multiSelected = false,
        onSelect = onSelectCallback,
        onHover = onHoverCallback,
        onUnhover = onUnhoverCallback,
        onPointer = onPointerCallback,
        rowActions = null,
        actions = actions,
        statusChip = statusIndicator to whenText,
    )
  }
}
