/*
 * Shows a dialog for turning on the Screener: it loads seed counts from the service once, lets the
 * user choose which groups of past senders to seed, a reminder interval and where screened-out
 * mail goes, then hands those choices to the service. All choices live in remembered state that is
 * local to this composable. The panel and menus only read and write that state, and nothing
 * reaches the service until the primary button is pressed. That button enables the screener,
 * refreshes the mail services and then closes the dialog, in that order.
 */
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.ScreenedOutTarget
import com.zaldera.mail.core.api.ScreenerSeed
import com.zaldera.mail.core.api.ScreenerService
import com.zaldera.mail.designsystem.LocalOneBColors
import com.zaldera.mail.designsystem.LocalOneBTypography
import com.zaldera.mail.designsystem.MenuAnchor
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBDialog
import com.zaldera.mail.designsystem.OneBDropdownButton
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.icons.CalmIcons
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf2_set_out_folder
import com.zaldera.mail.ui.resources.pf2_set_out_junk
import com.zaldera.mail.ui.resources.pf2_set_out_trash
import com.zaldera.mail.ui.resources.pf2a_cancel
import com.zaldera.mail.ui.resources.pf2a_setup_already
import com.zaldera.mail.ui.resources.pf2a_setup_always
import com.zaldera.mail.ui.resources.pf2a_setup_domain
import com.zaldera.mail.ui.resources.pf2a_setup_how
import com.zaldera.mail.ui.resources.pf2a_setup_lead
import com.zaldera.mail.ui.resources.pf2a_setup_no_remind
import com.zaldera.mail.ui.resources.pf2a_setup_out
import com.zaldera.mail.ui.resources.pf2a_setup_recent
import com.zaldera.mail.ui.resources.pf2a_setup_recent_sub
import com.zaldera.mail.ui.resources.pf2a_setup_remind
import com.zaldera.mail.ui.resources.pf2a_setup_senders
import com.zaldera.mail.ui.resources.pf2a_setup_title
import com.zaldera.mail.ui.resources.pf2a_setup_when
import com.zaldera.mail.ui.resources.pf2a_setup_written
import com.zaldera.mail.ui.resources.pf2a_setup_written_sub
import com.zaldera.mail.ui.resources.pf2a_turn_on
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Setup dialog for the Screener: what to seed, when to remind and where screened-out mail goes.
 */
@Composable
internal fun ScreenerSetupDialog(
    onDismiss: () -> Unit,
    svc: ScreenerService,
    services: MailServices,
) {
    val colors = LocalOneBColors.current
    val typo = LocalOneBTypography.current
    val scope = rememberCoroutineScope()
    // The seed stays null until seedCounts returns, so every read below falls back to 0 or an
    // empty list while the counts load.
    val seed = remember { mutableStateOf<ScreenerSeed?>(null) }
    // The key is the constant true, so the effect runs once when the dialog enters composition and
    // is not restarted on recomposition.
    LaunchedEffect(true) { seed.value = svc.seedCounts() }

    // These are the initial choices: written and recent are checked and domain is unchecked. A
    // reminder is on with value 11, which is one of the menu options 3, 7, 11 and 14, and the
    // target is FOLDER.
    val written = remember { mutableStateOf(true) }
    val recent = remember { mutableStateOf(true) }
    val domain = remember { mutableStateOf(false) }
    val remindOn = remember { mutableStateOf(true) }
    val remind = remember { mutableStateOf(11) }
    val target = remember { mutableStateOf(ScreenedOutTarget.FOLDER) }

    OneBDialog(onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(start = 30.dp, top = 28.dp, end = 30.dp, bottom = 26.dp)) {
            // Header: icon tile + title
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(50.dp).background(colors.accentTint, CircleShape), contentAlignment = Alignment.Center) {
                    OneBIcon(CalmIcons.Screener, null, size = 24.dp, tint = colors.accentText)
                }
                Spacer(Modifier.width(18.dp))
                OneBText(stringResource(Res.string.pf2a_setup_title), style = typo.title2, color = colors.text)
            }
            // A start padding of 68 dp equals the 50 dp icon tile plus the 18 dp spacer, so the
            // body lines up under the title text rather than under the icon.
            Column(Modifier.padding(start = 68.dp)) {
                Spacer(Modifier.height(8.dp))
                OneBText(stringResource(Res.string.pf2a_setup_lead), style = typo.bodyLarge, color = colors.text2)
                Spacer(Modifier.height(14.dp))

                // "already seen" panel
                val s = seed.value
                // The header count adds only the groups that are checked. With written = 5 and
                // recentInbox = 3 and both boxes checked, total is 8. Unchecking recent gives 5,
                // and before the seed arrives the total is 0. The domain checkbox never adds to
                // this number.
                val total = (if (written.value) (s?.written ?: 0) else 0) + (if (recent.value) (s?.recentInbox ?: 0) else 0)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors.bgSubtle, OneBShapes.xl)
                        .border(1.dp, colors.strokeSubtle, OneBShapes.xl)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    Row(verticalAlignment = Alignment.Top) {
                        OneBText(stringResource(Res.string.pf2a_setup_already), style = typo.bodyStrong, color = colors.text)
                        // The total is passed both as the plural quantity and as the format
                        // argument, so the same number picks the plural form and appears in the
                        // text.
                        OneBText(" · " + pluralStringResource(Res.plurals.pf2a_setup_senders, total, total), style = typo.body, color = colors.text3)
                    }
                    Spacer(Modifier.height(6.dp))
                    // The positional arguments are the checked state, a setter lambda that writes
                    // straight into the remembered flag, the label and a pluralised subtitle built
                    // from this group's count.
                    SetupCheck(
                        written.value,
                        { written.value = it },
                        stringResource(Res.string.pf2a_setup_written),
                        pluralStringResource(Res.plurals.pf2a_setup_written_sub, s?.written ?: 0, s?.written ?: 0),
                    )
                    SetupCheck(
                        recent.value,
                        { recent.value = it },
                        stringResource(Res.string.pf2a_setup_recent),
                        pluralStringResource(Res.plurals.pf2a_setup_recent_sub, s?.recentInbox ?: 0, s?.recentInbox ?: 0),
                    )
                    // The domain row is hidden while the seed is loading or when it has no
                    // domains. In that case domain.value keeps its current value, which is false
                    // unless the user has toggled it.
                    val domains = s?.domains ?: emptyList()
                    if (domains.isNotEmpty()) {
                        SetupCheck(
                            domain.value,
                            { domain.value = it },
                            stringResource(Res.string.pf2a_setup_domain),
                            domains.joinToString(" · ") { "@$it" },
                        )
                    }
                    // This draws a 1 dp horizontal divider with 8 dp of space above and below it.
                    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp).height(1.dp).background(colors.strokeSubtle))
                    Row(verticalAlignment = Alignment.Top) {
                        OneBIcon(FluentIcons.shieldCheckmark, null, size = 14.dp, tint = colors.success, modifier = Modifier.padding(top = 2.dp))
                        Spacer(Modifier.width(8.dp))
                        OneBText(stringResource(Res.string.pf2a_setup_always), style = typo.caption, color = colors.text2)
                    }
                }
                Spacer(Modifier.height(16.dp))

                // Remind cadence + out-of-folder behavior
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // Both columns use weight 1f, so the reminder and target pickers split the row
                    // evenly, with 16 dp between them.
                    Column(modifier = Modifier.weight(1f)) {
                        OneBText(stringResource(Res.string.pf2a_setup_when), style = typo.bodyStrong, color = colors.text)
                        Spacer(Modifier.height(6.dp))
                        // Each dropdown keeps its own open flag, so opening one menu does not
                        // affect the other.
                        val remindMenuOpen = remember { mutableStateOf(false) }
                        Box(contentAlignment = Alignment.TopStart) {
                            // The label reads remindOn first. When reminders are off it shows the
                            // no-reminder text, even though remind.value still holds the last
                            // number that was chosen.
                            val remindLabel = if (remindOn.value) {
                                stringResource(Res.string.pf2a_setup_remind, remind.value)
                            } else {
                                stringResource(Res.string.pf2a_setup_no_remind)
                            }
                            OneBDropdownButton(
                                remindLabel,
                                { remindMenuOpen.value = true },
                                Modifier.fillMaxWidth(),
                            )
                            OneBMenu(
                                expanded = remindMenuOpen.value,
                                onDismissRequest = { remindMenuOpen.value = false },
                                anchor = MenuAnchor.Below(),
                                width = 240.dp,
                            ) {
                                // This item clears only remindOn and leaves remind.value
                                // untouched, so a later submit sends null instead of the stored
                                // number.
                                OneBMenuItem(
                                    stringResource(Res.string.pf2a_setup_no_remind),
                                    { remindOn.value = false },
                                )
                                // Picking a number turns reminders back on and stores that number
                                // together, so the label and the submitted value stay consistent.
                                listOf(3, 7, 11, 14).forEach { d ->
                                    OneBMenuItem(
                                        stringResource(Res.string.pf2a_setup_remind, d),
                                        { remindOn.value = true; remind.value = d },
                                    )
                                }
                            }
                        }
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        OneBText(stringResource(Res.string.pf2a_setup_out), style = typo.bodyStrong, color = colors.text)
                        Spacer(Modifier.height(6.dp))
                        val targetMenuOpen = remember { mutableStateOf(false) }
                        // mapOf keeps insertion order, so the menu below lists FOLDER, JUNK and
                        // TRASH in that order. The same map supplies the button label.
                        val labels = mapOf(
                            ScreenedOutTarget.FOLDER to stringResource(Res.string.pf2_set_out_folder),
                            ScreenedOutTarget.JUNK to stringResource(Res.string.pf2_set_out_junk),
                            ScreenedOutTarget.TRASH to stringResource(Res.string.pf2_set_out_trash),
                        )
                        Box(contentAlignment = Alignment.TopStart) {
                            // getValue looks up the label for the current target. Every target
                            // that the menu below can set is a key in this map.
                            val targetLabel = labels.getValue(target.value)
                            OneBDropdownButton(
                                targetLabel,
                                { targetMenuOpen.value = true },
                                Modifier.fillMaxWidth(),
                            )
                            OneBMenu(
                                expanded = targetMenuOpen.value,
                                onDismissRequest = { targetMenuOpen.value = false },
                                anchor = MenuAnchor.Below(),
                                width = 240.dp,
                            ) {
                                // Each menu item writes its own enum key into target, so the
                                // button label is updated on the next recomposition.
                                labels.forEach { (t, label) ->
                                    OneBMenuItem(label, { target.value = t })
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.Top) {
                    OneBIcon(FluentIcons.cloudSync, null, size = 16.dp, tint = colors.accentText, modifier = Modifier.padding(top = 1.dp))
                    Spacer(Modifier.width(10.dp))
                    OneBText(stringResource(Res.string.pf2a_setup_how), style = typo.caption, color = colors.text2)
                }
                Spacer(Modifier.height(20.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    // Cancel calls onDismiss directly and never reaches the service, so nothing
                    // chosen in the dialog is applied.
                    OneBButton(stringResource(Res.string.pf2a_cancel), onDismiss)
                    Spacer(Modifier.width(10.dp))
                    OneBButton(
                        stringResource(Res.string.pf2a_turn_on),
                        {
                            // The work runs in the composition's coroutine scope, which is
                            // cancelled when the dialog leaves composition. Calling onDismiss last
                            // means that, if dismissing removes the dialog, enable and refresh
                            // have already finished and are not cut off.
                            scope.launch {
                                // The three seed flags are packed into the options object in the
                                // order written, recent and domain.
                                val opts = ScreenerOptions(written.value, recent.value, domain.value)
                                // The seed may still be null if the button is pressed before
                                // seedCounts returns, and it is passed along as is. The reminder
                                // is sent as a number only when remindOn is set, otherwise as
                                // null. For example, choosing 7 sends 7, and choosing the
                                // no-reminder item sends null.
                                svc.enable(opts, seed.value, target.value, if (remindOn.value) remind.value else null)
                                // The refresh runs only after enable has returned, so it sees the
                                // newly enabled state.
                                services.refresh()
                                onDismiss()
                            }
                        },
                        style = OneBButtonStyle.Primary,
                        icon = CalmIcons.Screener,
                    )
                }
            }
        }
    }
}
