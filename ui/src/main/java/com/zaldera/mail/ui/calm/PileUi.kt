package com.zaldera.mail.ui.calm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.PileItem
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.core.model.Conversation
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.FolderRole
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.Pile
import com.zaldera.mail.designsystem.MenuAnchor
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBElevation
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBMenuScope
import com.zaldera.mail.designsystem.OneBNavItem
import com.zaldera.mail.designsystem.OneBRibbonCommand
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBVerticalScrollbar
import com.zaldera.mail.designsystem.fluentShadow
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.panelShadow
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.ProBadge
import com.zaldera.mail.ui.common.ProUpsellCard
import com.zaldera.mail.ui.common.ProUpsellMenu
import com.zaldera.mail.ui.common.proAllowed
import com.zaldera.mail.ui.common.proBadgeVisible
import com.zaldera.mail.ui.main.ComposeRequest
import com.zaldera.mail.ui.main.ContextMenuRequest
import com.zaldera.mail.ui.main.ConversationRow
import com.zaldera.mail.ui.main.LocalMainState
import com.zaldera.mail.ui.main.MailActions
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.main.ReadingPaneHost
import com.zaldera.mail.ui.main.RowChip
import com.zaldera.mail.ui.main.SpecialView
import com.zaldera.mail.ui.main.select
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_cmd_reply
import com.zaldera.mail.ui.resources.main_empty_title
import com.zaldera.mail.ui.resources.main_list_info
import com.zaldera.mail.ui.resources.pf2_in_a_row
import com.zaldera.mail.ui.resources.pf2_ups_piles_text
import com.zaldera.mail.ui.resources.pf2a_back_inbox
import com.zaldera.mail.ui.resources.pf2d_done
import com.zaldera.mail.ui.settings.SettingsSection
import java.util.Locale
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/** The pile a pile view lists. */
private fun pileOf(v: SpecialView): Pile = if (v == SpecialView.LATER) Pile.REPLY_LATER else Pile.SET_ASIDE

// ── sidebar ──────────────────────────────────────────────────────────

/** "Reply later" and "Set aside" rows in the sidebar, each with its count; the upsell when locked. */
@Composable
fun PileNavItems(state: MainState) {
    // Without the pile service there are no rows at all.
    Piles.service() ?: return
    val allowed = proAllowed(ProFeature.PILES)
    val items = Piles.items()
    var upsell by remember { mutableStateOf<Pile?>(null) }
    Pile.entries.forEach { p ->
        Box {
            OneBNavItem(
                label = stringResource(Piles.label(p)),
                icon = Piles.icon(p),
                selected = state.special == Piles.view(p) && state.search == null,
                onClick = { if (allowed) state.openSpecial(Piles.view(p)) else upsell = p },
                // The count is shown only while the feature is unlocked.
                count = if (allowed) items.count { it.pile == p } else 0,
                countMuted = true,
            )
            if (!allowed) {
                if (proBadgeVisible(ProFeature.PILES)) ProBadge(Modifier.align(Alignment.CenterEnd).padding(end = 14.dp))
                ProUpsellMenu(
                    upsell == p, ProFeature.PILES, { upsell = null },
                    { state.settingsSection = SettingsSection.PRO }, MenuAnchor.Below(4.dp),
                )
            }
        }
    }
}

// ── context menu ─────────────────────────────────────────────────────

/** Menu items that put [c] on a pile or take it off; only while Piles is unlocked. */
@Composable
fun OneBMenuScope.PileMenuItems(state: MainState, c: Conversation) {
    val svc = Piles.service() ?: return
    if (!Piles.on()) return
    val scope = rememberCoroutineScope()
    val current = Piles.items().firstOrNull { it.conversationId == c.id }?.pile
    Pile.entries.forEach { p ->
        OneBMenuItem(
            stringResource(Piles.label(p)),
            { scope.launch { togglePileMembership(current == p, state, svc, c, p) } },
            Piles.icon(p),
            checked = current == p,
        )
    }
}

// ── row hover buttons ────────────────────────────────────────────────

/**
 * The hover pile buttons of a conversation row, drawn with the row's own button [btn]. A click
 * toggles the pile; without Pro it asks [CalmHost] for the upsell instead.
 */
@Composable
fun PileHoverButtons(
    c: Conversation,
    btn: @Composable (icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) -> Unit,
) {
    val svc = Piles.service() ?: return
    val state = LocalMainState.current
    val allowed = proAllowed(ProFeature.PILES)
    val scope = rememberCoroutineScope()
    val current = Piles.items().firstOrNull { it.conversationId == c.id }?.pile
    var at by remember { mutableStateOf(IntOffset.Zero) }
    Box(Modifier.onGloballyPositioned { at = it.positionInWindow().round() }) {
        Row {
            Pile.entries.forEach { p ->
                val inPile = current == p
                btn(
                    Piles.icon(p), stringResource(Piles.label(p)),
                    if (inPile) OneBTheme.colors.accentText else OneBTheme.colors.text2,
                ) {
                    if (!allowed) CalmUi.pileUpsellAt = at
                    else if (state != null) scope.launch { pileHoverToggle(inPile, state, svc, c, p) }
                }
            }
        }
    }
}

// ── ribbon ───────────────────────────────────────────────────────────

/** Ribbon command that puts the selected conversation on [pile] or takes it off; the upsell without Pro. */
@Composable
fun PileRibbonButton(state: MainState, actions: MailActions, pile: Pile) {
    val svc = Piles.service() ?: return
    val allowed = proAllowed(ProFeature.PILES)
    val badge = proBadgeVisible(ProFeature.PILES)
    val scope = rememberCoroutineScope()
    val sel = actions.selection
    val inPile = sel != null && Piles.items().any { it.conversationId == sel.id && it.pile == pile }
    var upsell by remember { mutableStateOf(false) }
    Box {
        // Without the feature the button stays enabled with no selection, so the upsell can open.
        OneBRibbonCommand(
            Piles.icon(pile), stringResource(Piles.label(pile)),
            {
                if (!allowed) upsell = true
                else if (sel != null) scope.launch { togglePileMembership(inPile, state, svc, sel, pile) }
            },
            enabled = sel != null || !allowed, on = inPile || upsell,
            badge = if (badge) { { ProBadge() } } else null,
        )
        if (!allowed) {
            ProUpsellMenu(upsell, ProFeature.PILES, { upsell = false }, { state.settingsSection = SettingsSection.PRO })
        }
    }
}

// ── reading pane bar ─────────────────────────────────────────────────

/** Reader bar for a conversation on a pile: since when, and the ways off the pile. */
@Composable
fun PileBar(item: PileItem, host: ReadingPaneHost) {
    val svc = Piles.service() ?: return
    val state = LocalMainState.current ?: host as? MainState ?: return
    val services = LocalServices.current
    val c = OneBTheme.colors
    val ty = OneBTheme.typography
    val scope = rememberCoroutineScope()
    val since = item.since?.let {
        Piles.since(it, services.clock.instant(), services.clock.zone, Locale.getDefault())
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 2.dp)
            .fluentShadow(OneBElevation.Sh2, c.isDark, 8.dp)
            .background(c.accentTint, OneBShapes.xl)
            .border(1.dp, c.accentStroke, OneBShapes.xl)
            .padding(start = 18.dp, top = 10.dp, end = 14.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OneBIcon(Piles.icon(item.pile), null, size = 18.dp, tint = c.accentText)
        Spacer(Modifier.width(12.dp))
        OneBText(
            stringResource(Piles.label(item.pile)) + (since?.let { " · $it" } ?: ""),
            Modifier.weight(1f), ty.bodyStrong, c.text, maxLines = 1,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (item.pile == Pile.REPLY_LATER) {
                OneBButton(
                    stringResource(Res.string.main_cmd_reply),
                    {
                        host.openCompose(
                            ComposeRequest(
                                mode = ComposeMode.REPLY,
                                source = item.conversationId,
                                message = item.latest.id,
                            ),
                        )
                    },
                    icon = FluentIcons.arrowReply, style = OneBButtonStyle.Primary,
                )
            }
            OneBButton(
                stringResource(Res.string.pf2d_done),
                { scope.launch { pileBarRemoveTrue(state, svc, item) } },
                icon = FluentIcons.checkmark,
            )
            OneBButton(
                stringResource(Res.string.pf2a_back_inbox),
                { scope.launch { pileBarRemoveFalse(state, svc, item) } },
                icon = FluentIcons.mailInbox, style = OneBButtonStyle.Subtle,
            )
        }
    }
}

// ── pile list ────────────────────────────────────────────────────────

/** The list of one pile's conversations (the Reply later or Set aside view). */
@Composable
fun PileList(state: MainState, v: SpecialView, actions: MailActions, modifier: Modifier) {
    val services = LocalServices.current
    val colors = OneBTheme.colors
    val type = OneBTheme.typography
    val pile = pileOf(v)
    Column(
        modifier
            .panelShadow(colors.isDark)
            .background(colors.bgCard, OneBShapes.xl)
            .clip(OneBShapes.xl),
    ) {
        // Without Pro the view holds the upsell only; nothing is listed or changed.
        if (!Piles.on()) {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.TopCenter) {
                ProUpsellCard(
                    ProFeature.PILES,
                    onSeePro = { state.settingsSection = SettingsSection.PRO },
                    onNotNow = { state.open(MailboxSelector.Unified(FolderRole.INBOX)) },
                )
            }
            return@Column
        }
        val items = Piles.items().filter { it.pile == pile }
        val byId = items.associateBy { it.conversationId }
        val settings by services.settings.values.collectAsState()
        val accounts by services.accounts.accounts.collectAsState()
        val convs by remember(pile) {
            services.store.conversations(ConversationQuery(MailboxSelector.Unified(FolderRole.INBOX), pile = pile), 500)
        }.collectAsState(null)
        val rows = convs.orEmpty()
        SideEffect { state.visibleRows = rows }

        Row(
            Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OneBIcon(Piles.icon(pile), null, size = 20.dp, tint = colors.accentText)
            Spacer(Modifier.width(10.dp))
            OneBText(stringResource(Piles.label(pile)), style = type.title3, color = colors.text, maxLines = 1)
            Spacer(Modifier.width(10.dp))
            OneBText(pluralStringResource(Res.plurals.main_list_info, items.size, items.size),
                Modifier.weight(1f), type.caption, colors.text3, maxLines = 1)
            // Going through the Reply later pile one by one.
            if (pile == Pile.REPLY_LATER && items.isNotEmpty()) {
                OneBButton(stringResource(Res.string.pf2_in_a_row),
                    { state.openSpecial(SpecialView.IN_A_ROW) }, icon = CalmIcons.InARow)
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.strokeSubtle))

        if (convs != null && rows.isEmpty()) {
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.size(72.dp).background(colors.accentTint, CircleShape), contentAlignment = Alignment.Center) {
                    OneBIcon(Piles.icon(pile), null, size = 32.dp, tint = colors.accentText)
                }
                Spacer(Modifier.height(16.dp))
                OneBText(stringResource(Res.string.main_empty_title), style = type.subtitle, color = colors.text)
                Spacer(Modifier.height(6.dp))
                OneBText(stringResource(Res.string.pf2_ups_piles_text), style = type.body, color = colors.text3)
            }
            return@Column
        }
        val own = remember(accounts) {
            accounts.flatMap { a -> a.identities.map { it.email.lowercase() } + a.email.lowercase() }.toSet()
        }
        val accountColors = remember(accounts, colors) { accounts.associate { it.id to colors.account(it.color.ordinal) } }
        val myName = accounts.firstOrNull()?.defaultIdentity?.name
        val now = services.clock.instant()
        val zone = services.clock.zone
        val locale = Locale.getDefault()
        val listState = rememberLazyListState()
        Box(Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(Modifier.fillMaxWidth(), listState) {
                items(rows, key = { it.id.value }) { conv ->
                    // The row's chip tells when the conversation went on the pile.
                    val added = byId[conv.id]?.since?.let { Piles.added(it, now, zone, locale) }
                    ConversationRow(
                        conv,
                        state.selected == conv.id,
                        false,
                        accountColors[conv.accountId],
                        settings.conversations,
                        false,
                        false,
                        own,
                        myName,
                        state.removing[conv.id] == true,
                        false,
                        onHover = {},
                        onClick = { select(state, actions, conv, settings.markReadAfterSeconds) },
                        onToggleThread = {},
                        onContextMenu = { o: Offset ->
                            state.selected = conv.id
                            state.contextMenu = ContextMenuRequest(conv, IntOffset(o.x.toInt(), o.y.toInt()))
                        },
                        onPlaced = null,
                        actions = actions,
                        rowChip = added?.let { RowChip(Piles.icon(pile), it, RowChip.Tone.TYPE) },
                    )
                }
            }
            OneBVerticalScrollbar(rememberScrollbarAdapter(listState), true, Modifier.align(Alignment.CenterEnd))
        }
    }
}
