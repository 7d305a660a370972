package com.zaldera.mail.ui.rules

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.InboxTab
import com.zaldera.mail.core.rules.MailRule
import com.zaldera.mail.core.rules.RuleAction
import com.zaldera.mail.core.rules.RuleActionType
import com.zaldera.mail.core.rules.RuleCondition
import com.zaldera.mail.core.rules.RuleField
import com.zaldera.mail.core.rules.RuleService
import com.zaldera.mail.designsystem.OneBAlertDialog
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBDropdownButton
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBSegmented
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBSwitch
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTextField
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.ProUpsellCard
import com.zaldera.mail.ui.common.proAllowed
import com.zaldera.mail.ui.main.LocalMainState
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.c3_key_copy
import com.zaldera.mail.ui.resources.c3_ok
import com.zaldera.mail.ui.resources.cancel
import com.zaldera.mail.ui.resources.common_delete
import com.zaldera.mail.ui.resources.cp_remove
import com.zaldera.mail.ui.resources.main_menu_block
import com.zaldera.mail.ui.resources.main_menu_ignore
import com.zaldera.mail.ui.resources.pf1_late_edit
import com.zaldera.mail.ui.resources.pf4_a_focused
import com.zaldera.mail.ui.resources.pf4_a_other
import com.zaldera.mail.ui.resources.pf4_create_rule
import com.zaldera.mail.ui.resources.pf4_s_and
import com.zaldera.mail.ui.resources.pf4_s_or
import com.zaldera.mail.ui.resources.pf4_s_then
import com.zaldera.mail.ui.resources.pf4_title
import com.zaldera.mail.ui.resources.pf4_ups_text
import com.zaldera.mail.ui.resources.settings_import_tb
import com.zaldera.mail.ui.settings.SectionTitle
import com.zaldera.mail.ui.settings.SettingsSection
import com.zaldera.mail.ui.settings.SubTitle
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource

/** A rule's name when the user gave none: its first condition, else its first action. */
internal suspend fun defaultName(rule: MailRule): String {
    val c = rule.conditions.firstOrNull()
    if (c != null) return listOf(getString(fieldLabel(c.field)), getString(opLabel(c.field, c.op)), c.value)
        .filter { it.isNotBlank() }.joinToString(" ")
    return rule.actions.firstOrNull()?.let { getString(actionLabel(it.type)) } ?: getString(Res.string.pf4_title)
}

/**
 * Rules settings: the rules in run order, each as one sentence with its switch and the ways to
 * edit, copy, reorder and delete it; new rules and the Thunderbird import; and the senders and
 * conversations other commands set aside (blocked, ignored, always Focused/Other).
 * Without Pro the section shows the upsell only.
 */
@Composable
fun RulesSection() {
    val services = LocalServices.current
    val main = LocalMainState.current
    SectionTitle(stringResource(Res.string.pf4_title), stringResource(Res.string.pf4_ups_text))
    val svc = services.pro?.rules ?: return
    if (!proAllowed(ProFeature.RULES)) {
        ProUpsellCard(ProFeature.RULES, onSeePro = { main?.settingsSection = SettingsSection.PRO }, onNotNow = {})
        return
    }
    val colors = OneBTheme.colors
    val type = OneBTheme.typography
    val scope = rememberCoroutineScope()
    val rules by svc.rules.collectAsState()
    val accounts by services.accounts.accounts.collectAsState()
    val folders by remember { services.store.folders() }.collectAsState(emptyList())
    val settings by services.settings.values.collectAsState()
    val senderRules by services.classifier.userRules.collectAsState()
    // Rule ids in run order, as the reorder and copy helpers read it.
    val order = remember { mutableStateListOf<String>() }
    LaunchedEffect(rules) { order.clear(); order.addAll(rules.map { it.id }) }
    var editing by remember { mutableStateOf<MailRule?>(null) }
    val importing = remember { mutableStateOf(false) }
    // A rule handed over from elsewhere (the message menu's "Create a rule…") opens in the editor.
    val pending = RulesLaunch.pending
    LaunchedEffect(pending) {
        if (pending != null) { editing = pending; RulesLaunch.pending = null }
    }

    Row(Modifier.padding(bottom = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OneBButton(stringResource(Res.string.pf4_create_rule), { editing = MailRule(id = "", name = "") },
            icon = FluentIcons.add, style = OneBButtonStyle.Primary)
        OneBButton(stringResource(Res.string.settings_import_tb), {
            importing.value = true
            scope.launch { importRules(main, svc, importing) }
        }, icon = FluentIcons.arrowDownload, enabled = !importing.value)
    }

    rules.forEachIndexed { i, r ->
        Row(
            Modifier.fillMaxWidth().padding(bottom = 8.dp)
                .background(colors.bgSubtle, OneBShapes.xl).border(1.dp, colors.strokeSubtle, OneBShapes.xl)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OneBSwitch(r.enabled, { on -> scope.launch { setRuleEnabled(svc, r, on) } })
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                OneBText(r.name, style = type.bodyStrong, color = colors.text, maxLines = 1)
                OneBText(ruleSentence(r, accounts, folders), style = type.caption, color = colors.text3)
            }
            OneBIconButton(FluentIcons.chevronUp, null, { scope.launch { moveRuleByDelta(svc, r, order, -1) } }, size = 28.dp, enabled = i > 0)
            OneBIconButton(FluentIcons.chevronDown, null, { scope.launch { moveRuleByDelta(svc, r, order, 1) } }, size = 28.dp, enabled = i < rules.size - 1)
            OneBIconButton(FluentIcons.copy, stringResource(Res.string.c3_key_copy), { scope.launch { duplicateRule(svc, r, order) } }, size = 28.dp)
            OneBIconButton(FluentIcons.compose, stringResource(Res.string.pf1_late_edit), { editing = r }, size = 28.dp)
        }
    }

    // What the block and ignore commands and the Focused/Other moves left behind, each undoable here.
    if (settings.blockedSenders.isNotEmpty()) {
        SubTitle(stringResource(Res.string.main_menu_block))
        settings.blockedSenders.sorted().forEach { s ->
            RemovableRow(s, null) { scope.launch { removeBlockedSender(services, s) } }
        }
    }
    if (settings.ignoredConversations.isNotEmpty()) {
        SubTitle(stringResource(Res.string.main_menu_ignore))
        settings.ignoredConversations.sorted().forEach { id ->
            RemovableRow(id, null) { scope.launch { removeIgnoredConversation(services, id) } }
        }
    }
    if (senderRules.isNotEmpty()) {
        SubTitle(stringResource(Res.string.pf4_a_other) + " / " + stringResource(Res.string.pf4_a_focused))
        senderRules.forEach { sr ->
            val tab = stringResource(if (sr.tab == InboxTab.OTHER) Res.string.pf4_a_other else Res.string.pf4_a_focused)
            RemovableRow(sr.pattern, tab) { scope.launch { removeSenderRule(services, sr) } }
        }
    }

    editing?.let { r -> RuleEditor(r, svc, main, accounts, folders) { editing = null } }
}

@Composable
private fun RemovableRow(text: String, sub: String?, onRemove: () -> Unit) {
    val colors = OneBTheme.colors
    Row(Modifier.fillMaxWidth().padding(start = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        OneBText(text, Modifier.weight(1f), OneBTheme.typography.body, colors.text, maxLines = 1)
        if (sub != null) OneBText(sub, Modifier.padding(horizontal = 8.dp), OneBTheme.typography.caption, colors.text3)
        OneBIconButton(FluentIcons.dismiss, stringResource(Res.string.cp_remove), onRemove, size = 28.dp)
    }
}

/** A dropdown: the current choice's label, and a menu of the [options]. */
@Composable
private fun <T> Pick(current: String, options: List<T>, label: @Composable (T) -> String, onPick: (T) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OneBDropdownButton(current, { open = true }, minWidth = 150.dp)
        OneBMenu(open, { open = false }) {
            options.forEach { o -> OneBMenuItem(label(o), { onPick(o) }) }
        }
    }
}

/** The rule editor: name, conditions (all or any), actions; save, delete, cancel. */
@Composable
private fun RuleEditor(
    initial: MailRule,
    svc: RuleService,
    main: MainState?,
    accounts: List<Account>,
    folders: List<Folder>,
    onDismiss: () -> Unit,
) {
    val colors = OneBTheme.colors
    val scope = rememberCoroutineScope()
    val draft: MutableState<MailRule> = remember { mutableStateOf(initial) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val r = draft.value
    val byId = remember(folders) { folders.associateBy { it.id } }
    fun edit(f: MailRule.() -> MailRule) { draft.value = draft.value.f() }

    OneBAlertDialog(
        onDismiss = onDismiss,
        title = stringResource(Res.string.pf4_create_rule).trimEnd('…'),
        icon = RulesIcon,
        wide = true,
        actions = {
            if (initial.id.isNotBlank()) {
                OneBButton(stringResource(Res.string.common_delete), {
                    scope.launch { deleteRuleAndNotify(svc, main, draft); onDismiss() }
                }, style = OneBButtonStyle.Subtle)
            }
            OneBButton(stringResource(Res.string.cancel), onDismiss)
            OneBButton(stringResource(Res.string.c3_ok), {
                saving.value = true
                scope.launch { saveRuleAndNotify(draft.value, null, svc, main, onDismiss, error, saving) }
            }, style = OneBButtonStyle.Primary, enabled = !saving.value && r.actions.isNotEmpty())
        },
    ) {
        OneBTextField(r.name, { v -> edit { copy(name = v) } }, Modifier.fillMaxWidth().padding(bottom = 12.dp),
            placeholder = stringResource(Res.string.pf4_title))
        OneBSegmented(
            listOf(stringResource(Res.string.pf4_s_and), stringResource(Res.string.pf4_s_or)),
            if (r.matchAll) 0 else 1, { i -> edit { copy(matchAll = i == 0) } },
            Modifier.padding(bottom = 8.dp),
        )
        r.conditions.forEachIndexed { i, c ->
            fun set(n: RuleCondition) = edit { copy(conditions = conditions.toMutableList().also { it[i] = n }) }
            Row(Modifier.padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Pick(stringResource(fieldLabel(c.field)), FIELD_ORDER, { stringResource(fieldLabel(it)) }) { f -> set(defaultCondition(f)) }
                Pick(stringResource(opLabel(c.field, c.op)), opsFor(c.field), { stringResource(opLabel(c.field, it)) }) { op -> set(c.copy(op = op)) }
                when (kindOf(c.field)) {
                    FieldKind.BOOL -> Spacer(Modifier.weight(1f))
                    FieldKind.ACCOUNT -> Pick(accounts.firstOrNull { it.email.equals(c.value, true) }?.displayName ?: "", accounts,
                        { it.displayName }) { a -> set(c.copy(value = a.email.lowercase())) }
                    FieldKind.PRIORITY -> Pick(stringResource(priorityLabel(c.value)), listOf("high", "normal", "low"),
                        { stringResource(priorityLabel(it)) }) { v -> set(c.copy(value = v)) }
                    // Sizes are typed in MB and stored in bytes.
                    FieldKind.NUMBER_SIZE -> OneBTextField(((c.value.toLongOrNull() ?: 0L) / 1048576).toString(),
                        { v -> v.toLongOrNull()?.let { set(c.copy(value = (it * 1048576).toString())) } }, Modifier.weight(1f))
                    else -> OneBTextField(c.value, { v -> set(c.copy(value = v, header = if (c.field == RuleField.HEADER) c.header else null)) }, Modifier.weight(1f))
                }
                OneBIconButton(FluentIcons.dismiss, stringResource(Res.string.cp_remove),
                    { edit { copy(conditions = conditions.filterIndexed { j, _ -> j != i }) } }, size = 28.dp)
            }
        }
        OneBIconButton(FluentIcons.add, null, { edit { copy(conditions = conditions + defaultCondition(RuleField.FROM)) } }, size = 28.dp)
        OneBText(stringResource(Res.string.pf4_s_then), Modifier.padding(vertical = 8.dp), OneBTheme.typography.subtitle, colors.text)
        r.actions.forEachIndexed { i, a ->
            fun set(n: RuleAction) = edit { copy(actions = actions.toMutableList().also { it[i] = n }) }
            Row(Modifier.padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Pick(stringResource(actionLabel(a.type)), ACTION_ORDER, { stringResource(actionLabel(it)) }) { t -> set(RuleAction(t)) }
                when (a.type) {
                    RuleActionType.MOVE, RuleActionType.COPY -> Pick(
                        if (a.folder == null) "" else actionFolderName(a, accounts, folders),
                        folders, { folderTrail(it, byId) },
                    ) { f -> set(a.copy(account = accounts.firstOrNull { it.id == f.accountId }?.email?.lowercase(), folder = f.serverId)) }
                    RuleActionType.SNOOZE -> Pick(stringResource(snoozeLabel(a.value)), SNOOZE_CHOICES, { stringResource(snoozeLabel(it)) }) { v ->
                        set(a.copy(value = v))
                    }
                    RuleActionType.CATEGORY -> OneBTextField(a.value.orEmpty(), { v -> set(a.copy(value = v)) }, Modifier.weight(1f))
                    else -> Spacer(Modifier.weight(1f))
                }
                OneBIconButton(FluentIcons.dismiss, stringResource(Res.string.cp_remove),
                    { edit { copy(actions = actions.filterIndexed { j, _ -> j != i }) } }, size = 28.dp)
            }
        }
        OneBIconButton(FluentIcons.add, null, { edit { copy(actions = actions + RuleAction(RuleActionType.MOVE)) } }, size = 28.dp)
        error.value?.let { OneBText(it, Modifier.padding(top = 8.dp), OneBTheme.typography.caption, colors.danger) }
    }
}
