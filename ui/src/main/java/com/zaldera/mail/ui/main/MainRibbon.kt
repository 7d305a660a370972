/*
 * Draws the mail window's ribbon: a row of tab headers above one command bar, chosen from the
 * ribbon mode stored in settings and the tab held in MainState. Settings are collected as Compose
 * state, so a stored change to ribbon mode, density, reading pane or conversations redraws the
 * ribbon. Clicks write back through services.settings or helper functions launched in a coroutine
 * scope tied to this composition. Mail commands go to MailActions and are enabled only while
 * something is selected. The classic Home bar is built from grouped big and small buttons, while
 * the simplified bars are flat RibbonItem lists handed to OneBSimplifiedRibbon.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.core.api.AppSettings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.Density
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.ReadingPanePosition
import com.zaldera.mail.core.api.RibbonMode
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.designsystem.OneBDimens
import com.zaldera.mail.designsystem.OneBMenuScope
import com.zaldera.mail.designsystem.OneBRibbonTab
import com.zaldera.mail.designsystem.OneBSimplifiedRibbon
import com.zaldera.mail.designsystem.RibbonItem
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.add_account
import com.zaldera.mail.ui.resources.main_cmd_archive
import com.zaldera.mail.ui.resources.main_cmd_categorize
import com.zaldera.mail.ui.resources.main_cmd_classic_ribbon
import com.zaldera.mail.ui.resources.main_cmd_conversations
import com.zaldera.mail.ui.resources.main_cmd_conversations_tip
import com.zaldera.mail.ui.resources.main_cmd_delete
import com.zaldera.mail.ui.resources.main_cmd_density
import com.zaldera.mail.ui.resources.main_cmd_flag
import com.zaldera.mail.ui.resources.main_cmd_flag_tip
import com.zaldera.mail.ui.resources.main_cmd_folder_pane
import com.zaldera.mail.ui.resources.main_cmd_forward
import com.zaldera.mail.ui.resources.main_cmd_junk
import com.zaldera.mail.ui.resources.main_cmd_more
import com.zaldera.mail.ui.resources.main_cmd_move
import com.zaldera.mail.ui.resources.main_cmd_new_items
import com.zaldera.mail.ui.resources.main_cmd_new_mail
import com.zaldera.mail.ui.resources.main_cmd_pin
import com.zaldera.mail.ui.resources.main_cmd_read_unread
import com.zaldera.mail.ui.resources.main_cmd_read_unread_tip
import com.zaldera.mail.ui.resources.main_cmd_reading_pane
import com.zaldera.mail.ui.resources.main_cmd_reply
import com.zaldera.mail.ui.resources.main_cmd_reply_all
import com.zaldera.mail.ui.resources.main_cmd_undo
import com.zaldera.mail.ui.resources.main_cmd_view_settings
import com.zaldera.mail.ui.resources.main_density_compact
import com.zaldera.mail.ui.resources.main_density_normal
import com.zaldera.mail.ui.resources.main_density_roomy
import com.zaldera.mail.ui.resources.main_key_backspace
import com.zaldera.mail.ui.resources.main_key_delete
import com.zaldera.mail.ui.resources.main_key_insert
import com.zaldera.mail.ui.resources.main_key_shift
import com.zaldera.mail.ui.resources.main_off
import com.zaldera.mail.ui.resources.main_on
import com.zaldera.mail.ui.resources.main_rb_file
import com.zaldera.mail.ui.resources.main_rb_folder
import com.zaldera.mail.ui.resources.main_rb_help
import com.zaldera.mail.ui.resources.main_rb_home
import com.zaldera.mail.ui.resources.main_rb_send_receive
import com.zaldera.mail.ui.resources.main_rb_view
import com.zaldera.mail.ui.resources.main_tip_theme_dark
import com.zaldera.mail.ui.resources.main_tip_theme_light
import com.zaldera.mail.ui.resources.main_toast_not_available
import com.zaldera.mail.ui.resources.settings_about
import com.zaldera.mail.ui.resources.settings_keys
import com.zaldera.mail.ui.settings.SettingsSection
import com.zaldera.mail.ui.theme.LocalResolvedTheme
import com.zaldera.mail.ui.theme.ResolvedTheme
import com.zaldera.mail.ui.theme.foldersVisible
import com.zaldera.mail.ui.theme.rememberThemePro
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import com.zaldera.mail.core.api.ReadingLayout
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBRibbonBar
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.ui.resources.main_reading_bottom
import com.zaldera.mail.ui.resources.main_reading_off
import com.zaldera.mail.ui.resources.main_reading_right
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.zaldera.mail.core.model.Pile
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBMenuSeparator
import com.zaldera.mail.designsystem.OneBSplitButton
import com.zaldera.mail.ui.calm.PileRibbonButton
import androidx.compose.foundation.layout.RowScope
import com.zaldera.mail.designsystem.OneBRibbonBigButton
import com.zaldera.mail.designsystem.OneBRibbonSmallButton
import com.zaldera.mail.designsystem.OneBRibbonStack
import com.zaldera.mail.ui.resources.main_cmd_block
import com.zaldera.mail.ui.resources.main_cmd_ignore
import com.zaldera.mail.ui.resources.main_cmd_print
import com.zaldera.mail.ui.resources.main_tip_sync
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.zaldera.mail.ui.resources.main_cmd_new_folder
import com.zaldera.mail.ui.resources.main_cmd_rules
import com.zaldera.mail.ui.theme.applyThemeChange
import com.zaldera.mail.ui.theme.ThemeChoices
import com.zaldera.mail.ui.theme.toggleFolders
import com.zaldera.mail.designsystem.OneBRibbonGroup
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.ui.resources.main_grp_new
import com.zaldera.mail.ui.resources.main_grp_delete
import com.zaldera.mail.ui.resources.main_grp_respond
import com.zaldera.mail.ui.resources.main_grp_move
import com.zaldera.mail.ui.resources.main_cmd_simplified_ribbon

/**
 * Picks one of four bars: the classic Home bar when the stored mode is CLASSIC and the tab is
 * HOME, otherwise the simplified View, Help or Home bar according to state.ribbonTab. A stored
 * CLASSIC mode with tab VIEW therefore still shows the simplified View bar. compactLabels reaches
 * only the simplified Home bar, because View and Help always pass false. folders feeds the Move
 * menu, and state carries the tab, the selection, the toast and the settings section.
 */
@Composable public fun MainRibbon(state: MainState, actions: MailActions, folders: List<Folder>, compactLabels: Boolean, modifier: Modifier = Modifier) {
  val services: MailServices = LocalServices.current
  // Collected as Compose state, so each settings emission recomposes the ribbon; reads go through
  // settingsState.value, and the menus receive the State itself so they read the value current
  // when they draw.
  val settingsState = services.settings.values.collectAsState()
  // Scope bound to this composition; every settings write and sync started by a click below is
  // launched in it.
  val scope: CoroutineScope = rememberCoroutineScope()
  // Both conditions are required: the classic bar exists only for Home, so View and Help always
  // use the simplified layout even while the stored mode is CLASSIC.
  val classic: Boolean = settingsState.value.ribbon === RibbonMode.CLASSIC && state.ribbonTab === RibbonTab.HOME
  // True while MainState holds a selection; every per-message command below uses it as enabled, so
  // with nothing selected those commands render disabled.
  val has: Boolean = state.selected != null
  // Resolved here so the toast lambda can be remembered keyed on this text and rebuilt if the
  // string changes.
  val notAvailable: String = stringResource(Res.string.main_toast_not_available)
  // Placeholder action for commands that are not available yet: shows a toast.
  val soon: () -> Unit = remember<() -> Unit>(state, notAvailable) { { -> state.showToast(notAvailable) }
 }
  // Ctrl is a fixed literal while Shift comes from resources; the reply-all hint joins them as
  // Ctrl, +, the localized Shift word and +R.
  val ctrl: String = "Ctrl"
  val shift: String = stringResource(Res.string.main_key_shift)
  Column(modifier = modifier.fillMaxWidth().padding(bottom = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    // Tab header row of fixed height, with the tabs aligned to its bottom edge.
    Row(modifier = Modifier.height(OneBDimens.ribbonTabsHeight).padding(start = 2.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
      // The classic header shows six tabs. Only Home is marked selected, and clicking it does
      // nothing. File and Folder only show the not-available toast.
      if (classic) {
        OneBRibbonTab(label = stringResource(Res.string.main_rb_file), selected = false, onClick = soon, file = true)
        Spacer(modifier = Modifier.padding(start = 2.dp))
        val title: String = stringResource(Res.string.main_rb_home)
        val active: Boolean = true
        val onClick: () -> Unit = remember<() -> Unit> { { -> } }
        OneBRibbonTab(label = title, selected = active, onClick = onClick)
        Spacer(modifier = Modifier.padding(start = 2.dp))
        val title_1: String = stringResource(Res.string.main_rb_send_receive)
        // Send/Receive changes no tab; it launches a sync and leaves the ribbon as it is.
        val onClick_1: () -> Unit = remember<() -> Unit>(scope, services) { { -> scope.launch(block = { syncNowFromRibbon(services) })
         } }
        OneBRibbonTab(label = title_1, selected = false, onClick = onClick_1)
        Spacer(modifier = Modifier.padding(start = 2.dp))
        OneBRibbonTab(label = stringResource(Res.string.main_rb_folder), selected = false, onClick = soon)
        Spacer(modifier = Modifier.padding(start = 2.dp))
        val title_2: String = stringResource(Res.string.main_rb_view)
        // View needs the simplified layout, so the click sets the tab and also stores SIMPLIFIED.
        // classic turns false as soon as the tab is VIEW, so the View bar appears before the
        // launched settings write completes.
        val onClick_2: () -> Unit = remember<() -> Unit>(state, scope, services) { { -> state.ribbonTab = RibbonTab.VIEW
        setRibbon(scope, services, RibbonMode.SIMPLIFIED) } }
        OneBRibbonTab(label = title_2, selected = false, onClick = onClick_2)
        Spacer(modifier = Modifier.padding(start = 2.dp))
        val title_3: String = stringResource(Res.string.main_rb_help)
        // Same pattern as View: sets the tab to HELP, then stores SIMPLIFIED.
        val onClick_3: () -> Unit = remember<() -> Unit>(state, scope, services) { { -> state.ribbonTab = RibbonTab.HELP
        setRibbon(scope, services, RibbonMode.SIMPLIFIED) } }
        OneBRibbonTab(label = title_3, selected = false, onClick = onClick_3)
      }
       else {
        // Simplified header: three tabs that only switch state.ribbonTab and mark the current one
        // selected; the stored ribbon mode is left untouched.
        val title_4: String = stringResource(Res.string.main_rb_home)
        val active_1: Boolean = state.ribbonTab === RibbonTab.HOME
        val onClick_4: () -> Unit = remember<() -> Unit>(state) { { -> state.ribbonTab = RibbonTab.HOME } }
        OneBRibbonTab(label = title_4, selected = active_1, onClick = onClick_4)
        Spacer(modifier = Modifier.padding(start = 2.dp))
        val title_5: String = stringResource(Res.string.main_rb_view)
        val active_2: Boolean = state.ribbonTab === RibbonTab.VIEW
        val onClick_5: () -> Unit = remember<() -> Unit>(state) { { -> state.ribbonTab = RibbonTab.VIEW } }
        OneBRibbonTab(label = title_5, selected = active_2, onClick = onClick_5)
        Spacer(modifier = Modifier.padding(start = 2.dp))
        val title_6: String = stringResource(Res.string.main_rb_help)
        val active_3: Boolean = state.ribbonTab === RibbonTab.HELP
        val onClick_6: () -> Unit = remember<() -> Unit>(state) { { -> state.ribbonTab = RibbonTab.HELP } }
        OneBRibbonTab(label = title_6, selected = active_3, onClick = onClick_6)
      }

    }

    // One lambda shared by the classic Move button and the simplified Move command, so both list
    // the same folders.
    val moveMenu: @Composable (OneBMenuScope) -> Unit = { menu: OneBMenuScope -> menu.MoveMenu(actions, folders) }
    if (classic) {
      // The classic bar's switch stores SIMPLIFIED only; the tab is already HOME, so the
      // simplified Home bar follows.
      val onSimplified: () -> Unit = remember<() -> Unit>(scope, services) { { -> setRibbon(scope, services, RibbonMode.SIMPLIFIED) } }
      ClassicRibbon(state, actions, has, soon, moveMenu, onSimplified)
    }
     else     if (state.ribbonTab === RibbonTab.VIEW) {
      // The current density picks the name inserted into the density command's label. For example,
      // ROOMY passes the roomy string as the argument of main_cmd_density.
      val density: Density = settingsState.value.density
      val densityName: String = stringResource(when (density) {
        Density.COMPACT -> Res.string.main_density_compact
        Density.NORMAL -> Res.string.main_density_normal
        Density.ROOMY -> Res.string.main_density_roomy
      })
      // dark decides the theme command. In a dark theme it shows the sun icon and the
      // switch-to-light label, otherwise the moon icon and the switch-to-dark label.
      val dark: Boolean = OneBThemeIsDark()
      val theme: ResolvedTheme = LocalResolvedTheme.current
      val themePro: Boolean = rememberThemePro()
      // Only BOTTOM gets the bottom-panel icon; RIGHT and OFF both show the right-panel icon.
      val readingIcon: ImageVector = if (settingsState.value.readingPane === ReadingPanePosition.BOTTOM) FluentIcons.panelBottom else FluentIcons.panelRight
      val readingPane: String = stringResource(Res.string.main_cmd_reading_pane)
      // No-op click: the reading pane command acts only through its menu entries.
      val onClick_7: () -> Unit = remember<() -> Unit> { { -> } }
      // Rebuilt on each recomposition, so the labels, on flags and icons follow the current
      // settings.
      val items: MutableList<RibbonItem> = mutableListOf()
      items.add(RibbonItem.Command(key = "reading", icon = readingIcon, label = readingPane, onClick = onClick_7, chevron = true, menu = { mainRibbonReadingPaneCommand(scope, services, themePro, theme, settingsState) }
))
      items.add(RibbonItem.Command(key = "density", icon = FluentIcons.textAlignLeft, label = stringResource(Res.string.main_cmd_density, densityName), onClick = remember<() -> Unit> { { -> } }, chevron = true, menu = { mainRibbonDensityItems(scope, services, settingsState, this) }
))
      // The conversations command launches toggleConversations. Its on flag and its on/off hint
      // both read the same stored conversations value.
      items.add(RibbonItem.Command(key = "conv", icon = FluentIcons.mailMultiple, label = stringResource(Res.string.main_cmd_conversations), onClick = remember<() -> Unit>(scope, services) { { -> scope.launch(block = { toggleConversations(services) }) } }, on = settingsState.value.conversations, tooltip = stringResource(Res.string.main_cmd_conversations_tip), hint = stringResource(if (settingsState.value.conversations) Res.string.main_on else Res.string.main_off)))
      // foldersVisible combines the stored settings with the resolved theme. The click lambda is
      // keyed on theme, so the toggle always receives the current one.
      items.add(RibbonItem.Command(key = "folders", icon = FluentIcons.panelLeft, label = stringResource(Res.string.main_cmd_folder_pane), onClick = remember<() -> Unit>(scope, services, theme) { { -> scope.launch(block = { toggleFolders(services, theme) }) } }, on = foldersVisible(settingsState.value, theme)))
      items.add(RibbonItem.Separator(key = "s1"))
      // Keyed on dark, so the remembered lambda is rebuilt after a theme switch and passes the
      // current value to setThemeFromRibbon rather than a stale one.
      items.add(RibbonItem.Command(key = "theme", icon = if (dark) FluentIcons.weatherSunny else FluentIcons.weatherMoon, label = stringResource(if (dark) Res.string.main_tip_theme_light else Res.string.main_tip_theme_dark), onClick = remember<() -> Unit>(scope, services, dark) { { -> scope.launch(block = { setThemeFromRibbon(services, dark) }) } }))
      // Only writes ASPECT into state.settingsSection.
      items.add(RibbonItem.Command(key = "viewsettings", icon = FluentIcons.paintBrush, label = stringResource(Res.string.main_cmd_view_settings), onClick = remember<() -> Unit>(state) { { -> state.settingsSection = SettingsSection.ASPECT } }))
      // The trailing chevron returns to classic. It must set the tab to HOME as well, because the
      // classic bar shows only while the tab is HOME.
      OneBSimplifiedRibbon(items = items, trailing = listOf(element = RibbonItem.Command(key = "classic", icon = FluentIcons.chevronDown, label = stringResource(Res.string.main_cmd_classic_ribbon), onClick = remember<() -> Unit>(state, scope, services) { { -> state.ribbonTab = RibbonTab.HOME
      setRibbon(scope, services, RibbonMode.CLASSIC) } }, iconOnly = true)), compactLabels = false, moreTooltip = stringResource(Res.string.main_cmd_more))
    }
     else if (state.ribbonTab === RibbonTab.HELP) {
      // Help offers two commands, which set state.settingsSection to KEYS or ABOUT.
      val keysCmd: RibbonItem = RibbonItem.Command(key = "keys", icon = FluentIcons.keyboard, label = stringResource(Res.string.settings_keys), onClick = remember<() -> Unit>(state) { { -> state.settingsSection = SettingsSection.KEYS } })
      val aboutCmd: RibbonItem = RibbonItem.Command(key = "about", icon = FluentIcons.info, label = stringResource(Res.string.settings_about), onClick = remember<() -> Unit>(state) { { -> state.settingsSection = SettingsSection.ABOUT } })
      // Same exit to classic as the View bar: HOME is set before CLASSIC is stored.
      OneBSimplifiedRibbon(items = listOf(keysCmd, aboutCmd), trailing = listOf(element = RibbonItem.Command(key = "classic", icon = FluentIcons.chevronDown, label = stringResource(Res.string.main_cmd_classic_ribbon), onClick = remember<() -> Unit>(state, scope, services) { { -> state.ribbonTab = RibbonTab.HOME
      setRibbon(scope, services, RibbonMode.CLASSIC) } }, iconOnly = true)), compactLabels = false, moreTooltip = stringResource(Res.string.main_cmd_more))
    }
     else {
      // Simplified Home bar. Items are added in display order, with separators keyed s0 to s2
      // between the new, delete/move, respond and tagging groups.
      val newMail: String = stringResource(Res.string.main_cmd_new_mail)
      val newItems: String = stringResource(Res.string.main_cmd_new_items)
      val addAccount: String = stringResource(Res.string.add_account)
      val items_1: MutableList<RibbonItem> = mutableListOf()
      // New mail is a custom item because the split button keeps its own menu-open state.
      items_1.add(RibbonItem.Custom(key = "new", content = { -> mainRibbonSplitRibbon(newMail, actions, ctrl, newItems, addAccount, state) }
))
      items_1.add(RibbonItem.Separator(key = "s0"))
      // Delete and archive, like the later per-message commands, take enabled = has; their hints
      // show the localized key names.
      items_1.add(RibbonItem.Command(key = "delete", icon = FluentIcons.delete, label = stringResource(Res.string.main_cmd_delete), onClick = remember<() -> Unit>(actions) { { -> actions.delete() } }, enabled = has, hint = stringResource(Res.string.main_key_delete)))
      items_1.add(RibbonItem.Command(key = "archive", icon = FluentIcons.archive, label = stringResource(Res.string.main_cmd_archive), onClick = remember<() -> Unit>(actions) { { -> actions.archive() } }, enabled = has, hint = stringResource(Res.string.main_key_backspace)))
      items_1.add(RibbonItem.Command(key = "junk", icon = FluentIcons.mailWarning, label = stringResource(Res.string.main_cmd_junk), onClick = remember<() -> Unit>(actions) { { -> actions.junk() } }, enabled = has, labelOptional = true))
      // Move has a no-op click; its choices come from moveMenu, which renders nothing when
      // actions.selection is null.
      items_1.add(RibbonItem.Command(key = "move", icon = FluentIcons.folderArrowRight, label = stringResource(Res.string.main_cmd_move), onClick = remember<() -> Unit> { { -> } }, enabled = has, chevron = true, menu = moveMenu))
      items_1.add(RibbonItem.Separator(key = "s1"))
      // Reply, reply all and forward all call actions.compose and differ only in the ComposeMode
      // passed.
      items_1.add(RibbonItem.Command(key = "reply", icon = FluentIcons.arrowReply, label = stringResource(Res.string.main_cmd_reply), onClick = remember<() -> Unit>(actions) { { -> actions.compose(ComposeMode.REPLY) } }, enabled = has, hint = ctrl + "+R"))
      items_1.add(RibbonItem.Command(key = "replyall", icon = FluentIcons.arrowReplyAll, label = stringResource(Res.string.main_cmd_reply_all), onClick = remember<() -> Unit>(actions) { { -> actions.compose(ComposeMode.REPLY_ALL) } }, enabled = has, hint = ctrl + "+" + shift + "+R"))
      items_1.add(RibbonItem.Command(key = "forward", icon = FluentIcons.arrowForward, label = stringResource(Res.string.main_cmd_forward), onClick = remember<() -> Unit>(actions) { { -> actions.compose(ComposeMode.FORWARD) } }, enabled = has, hint = ctrl + "+F"))
      items_1.add(RibbonItem.Separator(key = "s2"))
      // The read/unread hint lists two shortcuts, which reads as Ctrl+Q / Ctrl+U.
      items_1.add(RibbonItem.Command(key = "read", icon = FluentIcons.mailRead, label = stringResource(Res.string.main_cmd_read_unread), onClick = remember<() -> Unit>(actions) { { -> actions.setSeen() } }, enabled = has, labelOptional = true, tooltip = stringResource(Res.string.main_cmd_read_unread_tip), hint = ctrl + "+Q / " + ctrl + "+U"))
      items_1.add(RibbonItem.Command(key = "flag", icon = FluentIcons.flag, label = stringResource(Res.string.main_cmd_flag), onClick = remember<() -> Unit>(actions) { { -> actions.toggleFlag() } }, enabled = has, chevron = true, tooltip = stringResource(Res.string.main_cmd_flag_tip), hint = stringResource(Res.string.main_key_insert)))
      // Reply later and set aside need the pro inbox piles. If services.pro, its inbox or piles is
      // null, these two items are left out.
      if (services.pro?.inbox?.piles != null) {
        items_1.add(RibbonItem.Custom(key = "later", content = { -> mainRibbonReplyLaterButton(state, actions) }
))
        items_1.add(RibbonItem.Custom(key = "aside", content = { -> pileSetAsideButton(state, actions) }
))
      }

      // Snooze needs only services.pro, so it can appear without the two pile buttons.
      if (services.pro != null) {
        items_1.add(RibbonItem.Custom(key = "snooze", content = { -> snoozeButton(state, actions) }
))
      }

      // Categorize is wired to soon, so it only shows the not-available toast, though it still
      // follows has.
      items_1.add(RibbonItem.Command(key = "categorize", icon = FluentIcons.tag, label = stringResource(Res.string.main_cmd_categorize), onClick = soon, enabled = has, labelOptional = true))
      items_1.add(RibbonItem.Command(key = "pin", icon = FluentIcons.pin, label = stringResource(Res.string.main_cmd_pin), onClick = remember<() -> Unit>(actions) { { -> actions.togglePin() } }, enabled = has, iconOnly = true))
      // Read-only copy of the built list, handed to the ribbon.
      val items_2: List<RibbonItem> = items_1.toList()
      // Undo and the classic switch are the trailing items. Unlike the View and Help switches,
      // this one stores CLASSIC only, since the tab is already HOME.
      val trailing: List<RibbonItem.Command> = listOf(RibbonItem.Command(key = "undo", icon = FluentIcons.arrowUndo, label = stringResource(Res.string.main_cmd_undo), onClick = remember<() -> Unit>(actions) { { -> actions.undo() } }, iconOnly = true, hint = ctrl + "+Z"), RibbonItem.Command(key = "classic", icon = FluentIcons.chevronDown, label = stringResource(Res.string.main_cmd_classic_ribbon), onClick = remember<() -> Unit>(scope, services) { { -> setRibbon(scope, services, RibbonMode.CLASSIC) } }, iconOnly = true))
      // Only the Home bar passes the caller's compactLabels and a More menu, which adds sync and
      // print.
      OneBSimplifiedRibbon(items = items_2, trailing = trailing, compactLabels = compactLabels, moreTooltip = stringResource(Res.string.main_cmd_more), moreMenu = { simplifiedRibbonMenu(scope, services, soon, has) }
)
    }

  }

}

/**
 * Reads isDark from the current OneBTheme colors, which can only be read inside composition.
 */
@Composable
private fun OneBThemeIsDark(): Boolean = OneBTheme.colors.isDark

// Offers the folders of the selection's account that it is not already in; virtual folders are skipped.
@Composable
private fun OneBMenuScope.MoveMenu(actions: MailActions, folders: List<Folder>) {
  // With no selection the menu returns at once and renders empty.
  val sel = actions.selection ?: return
  // For example, with a selection whose folderIds is {A} and folders A, B and an ALL-role folder
  // in the same account, only B is offered. Folders of other accounts never appear.
  folders.filter {
    it.accountId == sel.accountId && it.role != FolderRole.ALL &&
      it.role != FolderRole.FLAGGED && it.role != FolderRole.OUTBOX && it.id !in sel.folderIds
  }.forEach { f ->
    OneBMenuItem(f.name, { actions.move(sel, f.id) }, folderIcon(f))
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
  // Wraps the classic Home groups in a OneBRibbonBar.
  OneBRibbonBar(Modifier, true) {
    classicRibbonContent(actions, soon, has, moveMenu, toSimplified)
  }
}

// The classic Home bar: the labelled groups in ribbon order, then the switch back to the simplified
// ribbon at the far end.
@Composable
private fun RowScope.classicRibbonContent(
  actions: MailActions,
  soon: () -> Unit,
  has: Boolean,
  moveMenu: @Composable (OneBMenuScope) -> Unit,
  toSimplified: () -> Unit,
) {
  // Groups are drawn in this order: New, Delete, Respond, Move. Only the first passes first =
  // true.
  OneBRibbonGroup(stringResource(Res.string.main_grp_new), first = true) { newMailGroup(actions, soon) }
  OneBRibbonGroup(stringResource(Res.string.main_grp_delete)) { mailActionsGroup(actions, has) }
  OneBRibbonGroup(stringResource(Res.string.main_grp_respond)) { classicRibbonReplyGroup(actions, has) }
  OneBRibbonGroup(stringResource(Res.string.main_grp_move)) { classicRibbonMoveGroup(has, moveMenu, soon) }
  // A weighted spacer takes the leftover width, pushing the chevron-up switch to the bar's end;
  // weight is available because this runs in RowScope.
  Spacer(Modifier.weight(1f))
  OneBIconButton(FluentIcons.chevronUp, stringResource(Res.string.main_cmd_simplified_ribbon), toSimplified)
}

/**
 * Three entries in fixed order: right, bottom, off. An entry is checked only when the resolved
 * layout is STANDARD and the stored pane matches, so under any other layout none is checked.
 */
@Composable private fun OneBMenuScope.mainRibbonReadingPaneCommand(scope: CoroutineScope, services: MailServices, themePro: Boolean, theme: com.zaldera.mail.ui.theme.ResolvedTheme, settings: androidx.compose.runtime.State<com.zaldera.mail.core.api.AppSettings>) { listOf(
  ReadingPanePosition.RIGHT to Res.string.main_reading_right,
  ReadingPanePosition.BOTTOM to Res.string.main_reading_bottom,
  ReadingPanePosition.OFF to Res.string.main_reading_off,
).forEach { (pos, label) ->
  OneBMenuItem(
    stringResource(label),
    {
      scope.launch {
        // The pane is not written directly. The change goes through applyThemeChange with
        // ThemeChoices.pane, which also receives themePro.
        applyThemeChange(services) { s, p -> ThemeChoices.pane(pos, themePro, s, p) }
      }
    },
    checked = theme.layout == ReadingLayout.STANDARD && settings.value.readingPane == pos,
  )
}}

/**
 * Launches the write and returns its Job without waiting for it. The new mode shows once the
 * settings flow emits the updated copy.
 */
private fun setRibbon(scope: CoroutineScope, services: MailServices, mode: RibbonMode) = scope.launch {
  services.settings.update { it.copy(ribbon = mode) }
}

@Composable
private fun mainRibbonDensityItems(
  scope: CoroutineScope,
  services: MailServices,
  settings: State<AppSettings>,
  menu: OneBMenuScope,
) {
  // Read once, so all three entries compare against the same value. Density has exactly these
  // three cases, so exactly one entry is checked.
  val selected = settings.value.density
  for ((density, labelRes) in listOf(
    Density.COMPACT to Res.string.main_density_compact,
    Density.NORMAL to Res.string.main_density_normal,
    Density.ROOMY to Res.string.main_density_roomy,
  )) {
    // Each click is remembered keyed on its own density, so the three lambdas stay distinct and
    // each writes its own value through setDensityFromRibbon.
    menu.OneBMenuItem(
      text = stringResource(labelRes),
      onClick = remember(scope, services, density) {
        { scope.launch { setDensityFromRibbon(services, density) } }
      },
      checked = selected == density,
    )
  }
}

/** The "New mail" split button's menu: the dropdown arm of the pair. */
@Composable
private fun mainRibbonMailMenuItems(
  newMail: String,
  actions: MailActions,
  ctrl: String,
  addAccount: String,
  state: MainState,
  menu: OneBMenuScope,
) {
  // Same compose action as the split button's main click, with the Ctrl+N shortcut shown.
  menu.OneBMenuItem(
    text = newMail,
    icon = FluentIcons.mailAdd,
    shortcut = "$ctrl+N",
    onClick = remember(actions) { { actions.compose(ComposeMode.NEW) } },
  )
  // Keeps Add account apart from mail creation.
  menu.OneBMenuSeparator()
  // Add account goes through state.requestAddAccount, not through MailActions.
  menu.OneBMenuItem(
    text = addAccount,
    icon = FluentIcons.personAdd,
    onClick = remember(state) { { state.requestAddAccount() } },
  )
}

/**
 * The ribbon's "New mail" split button: [primary action | chevron]. The primary click
 * starts a new message; the chevron opens the menu carrying "Add account".
 */
@Suppress("LongMethod", "LongParameterList", "MultipleEmitters")
@Composable
private fun mainRibbonSplitRibbon(
  newMail: String,
  actions: MailActions,
  ctrl: String,
  newItems: String,
  addAccount: String,
  state: MainState,
) {
  // Menu-open flag, local to this button and initially false. The chevron sets it and a dismiss
  // clears it.
  val openState = remember { mutableStateOf(false) }
  // The Box holds the split button and its menu together.
  Box(contentAlignment = Alignment.TopStart) {
    // The main part composes a NEW message, while onMenu only opens the menu. newItems is used as
    // the chevron's tooltip.
    OneBSplitButton(
      text = newMail,
      icon = FluentIcons.mailAdd,
      onClick = remember(actions) { { actions.compose(ComposeMode.NEW) } },
      onMenu = remember { { openState.value = true } },
      menuTooltip = newItems,
      tooltip = newMail,
      tooltipHint = "$ctrl+N",
    )
    // minWidth of 200.dp, the same as the classic Move menu.
    OneBMenu(
      expanded = openState.value,
      onDismiss = remember { { openState.value = false } },
      minWidth = 200.dp,
    ) {
      // Passes the menu scope explicitly, because mainRibbonMailMenuItems takes it as a parameter
      // rather than as a receiver.
      mainRibbonMailMenuItems(newMail, actions, ctrl, addAccount, state, this)
    }
  }
}

/**
 * Both pile buttons delegate to PileRibbonButton and differ only in the pile; this one uses
 * REPLY_LATER.
 */
@Composable
private fun mainRibbonReplyLaterButton(state: MainState, actions: MailActions) {
  PileRibbonButton(state = state, actions = actions, pile = Pile.REPLY_LATER)
}

/** Ribbon button for the `Pile.SET_ASIDE` pile. */
@Composable
private fun pileSetAsideButton(state: MainState, actions: MailActions) {
  PileRibbonButton(state, actions, Pile.SET_ASIDE)
}

/** Ribbon button for snoozing. */
@Composable
private fun snoozeButton(state: MainState, actions: MailActions) {
  // Thin wrapper, so the snooze item has the same shape as the pile items in the Home list.
  SnoozeRibbonButton(state, actions)
}

/** Menu items of the simplified ribbon: manual sync and print. */
@Composable
private fun OneBMenuScope.simplifiedRibbonMenu(
  coroutineScope: CoroutineScope,
  services: MailServices,
  soon: () -> Unit,
  has: Boolean,
) {
  // Fire-and-forget: the sync runs in the given scope without being awaited.
  OneBMenuItem(
    stringResource(Res.string.main_tip_sync),
    { coroutineScope.launch { syncNowFromRibbon(services) } },
    FluentIcons.arrowSync,
    "F9",
  )
  // Print is wired to soon and enabled only while something is selected.
  OneBMenuItem(
    stringResource(Res.string.main_cmd_print),
    soon,
    FluentIcons.print,
    enabled = has,
  )
}

@Composable
private fun RowScope.newMailGroup(actions: MailActions, soon: () -> Unit) {
  // Classic New mail button. The chevron flag is set, but only onClick is wired, and it composes a
  // NEW message; the hint is the literal Ctrl+N rather than the shared ctrl value.
  OneBRibbonBigButton(
    icon = FluentIcons.mailAdd, label = stringResource(Res.string.main_cmd_new_mail),
    onClick = { actions.compose(ComposeMode.NEW) }, chevron = true, hint = "Ctrl+N",
  )
  // New items is a placeholder that shows the not-available toast.
  OneBRibbonStack {
    OneBRibbonSmallButton(
      icon = FluentIcons.add, label = stringResource(Res.string.main_cmd_new_items), onClick = soon,
      chevron = true,
    )
  }
}

@Composable
private fun RowScope.mailActionsGroup(actions: MailActions, has: Boolean) {
  // Ignore, junk and block stack as small buttons ahead of the big delete and archive buttons; all
  // five take enabled = has.
  OneBRibbonStack {
    OneBRibbonSmallButton(
      icon = FluentIcons.mailInboxDismiss, label = stringResource(Res.string.main_cmd_ignore),
      onClick = { actions.ignore() }, enabled = has,
    )
    OneBRibbonSmallButton(
      icon = FluentIcons.mailWarning, label = stringResource(Res.string.main_cmd_junk),
      onClick = { actions.junk() }, enabled = has, chevron = true,
    )
    OneBRibbonSmallButton(
      icon = FluentIcons.shieldDismiss, label = stringResource(Res.string.main_cmd_block),
      onClick = { actions.blockSender() }, enabled = has,
    )
  }
  OneBRibbonBigButton(
    icon = FluentIcons.delete, label = stringResource(Res.string.main_cmd_delete),
    onClick = { actions.delete() }, enabled = has,
  )
  OneBRibbonBigButton(
    icon = FluentIcons.archive, label = stringResource(Res.string.main_cmd_archive),
    onClick = { actions.archive() }, enabled = has,
  )
}

@Composable
private fun RowScope.classicRibbonReplyGroup(actions: MailActions, has: Boolean) {
  // The Respond group repeats the simplified reply, reply-all and forward commands without their
  // shortcut hints.
  OneBRibbonBigButton(FluentIcons.arrowReply, stringResource(Res.string.main_cmd_reply), {
    actions.compose(ComposeMode.REPLY)
  }, enabled = has)
  OneBRibbonBigButton(
    FluentIcons.arrowReplyAll,
    stringResource(Res.string.main_cmd_reply_all),
    { actions.compose(ComposeMode.REPLY_ALL) },
    enabled = has,
  )
  OneBRibbonBigButton(FluentIcons.arrowForward, stringResource(Res.string.main_cmd_forward), {
    actions.compose(ComposeMode.FORWARD)
  }, enabled = has)
}

@Composable
private fun RowScope.classicRibbonMoveGroup(
  has: Boolean,
  moveMenu: @Composable OneBMenuScope.() -> Unit,
  soon: () -> Unit,
) {
  // Whether the move menu is shown
  val openState = remember { mutableStateOf(false) }
  // The Box holds the button and its menu together. open is a delegated view of openState, so
  // writing it updates the remembered state and recomposes.
  Box {
    var open by openState
    OneBRibbonBigButton(
      FluentIcons.folderArrowRight,
      stringResource(Res.string.main_cmd_move),
      { open = true },
      enabled = has,
      chevron = true,
    )
    // moveMenu is called with the menu scope as its receiver, so it lists the same folders as the
    // simplified Move command.
    OneBMenu(open, { open = false }, minWidth = 200.dp) { moveMenu() }
  }

  // Rules and New folder are placeholders wired to soon and are not gated on has.
  OneBRibbonStack {
    OneBRibbonSmallButton(FluentIcons.filter, stringResource(Res.string.main_cmd_rules), soon)
    OneBRibbonSmallButton(
      FluentIcons.folderAdd,
      stringResource(Res.string.main_cmd_new_folder),
      soon,
    )
  }
}
