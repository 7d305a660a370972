package com.zaldera.mail.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.ReadingLayout
import com.zaldera.mail.core.api.ReadingPanePosition
import com.zaldera.mail.core.api.RibbonMode
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBMenuScope
import com.zaldera.mail.designsystem.OneBRibbonBar
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_reading_bottom
import com.zaldera.mail.ui.resources.main_reading_off
import com.zaldera.mail.ui.resources.main_reading_right
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
private fun OneBThemeIsDark(): Boolean = OneBTheme.colors.isDark

// Offers the folders of the selection's account that it is not already in; virtual folders are skipped.
@Composable
private fun OneBMenuScope.MoveMenu(actions: MailActions, folders: List<Folder>) {
    // With no selection the menu renders no items.
    val sel = actions.selection ?: return
    // Only folders of the selection's own account qualify, and any folder already holding part of
    // the selection is left out, so a move never targets a current folder.
    folders.filter {
        it.accountId == sel.accountId && it.role != FolderRole.ALL &&
            it.role != FolderRole.FLAGGED && it.role != FolderRole.OUTBOX && it.id !in sel.folderIds
    }.forEach { f ->
        OneBMenuItem(this, f.name, { actions.move(sel, f.id) }, folderIcon(f))
    }
}

@Composable
private fun ClassicRibbon(
    state: MainState,
    actions: MailActions,
    has: Boolean,
    soon: () -> Unit,
    moveMenu: @Composable (OneBMenuScope) -> Unit,
    toSimplified: () -> Unit,
) {
    OneBRibbonBar(Modifier, true) {
        classicRibbonContent(actions, soon, has, moveMenu, toSimplified)
    }
}

/**
 * A position shows as checked only when the layout is STANDARD and it matches the saved reading
 * pane, so in any other layout no option is checked.
 */
@Composable private fun OneBMenuScope.mainRibbonReadingPaneCommand(scope: CoroutineScope, services: MailServices, themePro: Boolean, theme: com.zaldera.mail.ui.theme.ResolvedTheme, settings: androidx.compose.runtime.State<com.zaldera.mail.core.api.AppSettings>) { listOf(
    ReadingPanePosition.RIGHT to Res.string.main_reading_right,
    ReadingPanePosition.BOTTOM to Res.string.main_reading_bottom,
    ReadingPanePosition.OFF to Res.string.main_reading_off,
).forEach { (pos, label) ->
    OneBMenuItem(
        this,
        stringResource(label),
        {
            // The update runs in a coroutine on scope, so the click returns before it completes.
            scope.launch {
                readingPaneUpdate(services, pos, themePro)
            }
        },
        checked = theme.layout == ReadingLayout.STANDARD && settings.value.readingPane == pos,
    )
}}

/**
 * Returns the launched Job. The copy changes ribbonMode and keeps every other setting.
 */
private fun setRibbon(scope: CoroutineScope, services: MailServices, mode: RibbonMode) = scope.launch {
    services.settings.update { it.copy(ribbonMode = mode) }
}
