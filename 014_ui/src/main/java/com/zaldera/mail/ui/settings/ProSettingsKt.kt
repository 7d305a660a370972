package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.common.ProController
import com.zaldera.mail.ui.common.ProFlow
import com.zaldera.mail.ui.common.ProStatus
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.c3_activate_h
import com.zaldera.mail.ui.resources.c3_foot
import com.zaldera.mail.ui.resources.c3_foot_link
import com.zaldera.mail.ui.resources.c3_page_error
import com.zaldera.mail.ui.resources.c3_page_ok
import com.zaldera.mail.ui.resources.c3_privacy
import com.zaldera.mail.ui.resources.c3_problem_expired
import com.zaldera.mail.ui.resources.c3_problem_revoked
import org.jetbrains.compose.resources.stringResource

// Members used here, declared elsewhere in the file:
//   private fun Hero()
//   private fun Card(content: @Composable ColumnScope.() -> Unit)
//   private fun Notice(text: String, icon: ImageVector, tint: Color, bg: Color, action: @Composable () -> Unit)
//   private fun Link(text: String, modifier: Modifier = Modifier, onClick: () -> Unit)
//   private fun formatDate(iso: String): String
//   private fun inactiveProAction(c: ProController)
//   private fun inactiveProFirstCard(c: ProController, flow: ProFlow, pageOk: String, pageErr: String, colors: OneBColors, scope: ColumnScope)
//   private fun inactiveProKeyCard(live: ProKeyCheck, colors: OneBColors, c: ProController, keyState: MutableState<String>, pastedState: MutableState<String?>, scope: ColumnScope)
//   private fun inactiveProCodeCard(c: ProController, pageOk: String, pageErr: String, flow: ProFlow, colors: OneBColors, codeState: MutableState<String>, scope: ColumnScope)
/**
 * Bez kľúča — aktivačný sprievodca: hero, karty aktivácie, karta kľúča so živou validáciou
 * a päta s odkazom na účet. Pri problémovom kľúči (vypršal/zrušený) vysvetľujúci banner.
 */
@Composable
private fun InactivePro(c: ProController, status: ProStatus, flow: ProFlow) {
  val colors = OneBTheme.colors
  // Problémový kľúč (EXPIRED/REVOKED) = vysvetľujúci banner.
  val problem = status.problem
  if (problem != null) {
    // Any non-null problem other than "EXPIRED" falls back to the revoked message, and the expiry
    // date is formatted only for the expired case.
    val msg = if (problem == "EXPIRED") stringResource(Res.string.c3_problem_expired, formatDate(status.expires))
              else stringResource(Res.string.c3_problem_revoked)
    Notice(msg, FluentIcons.warning, colors.warning, colors.warningTint) {
      inactiveProAction(c)
    }
    Spacer(Modifier.height(16.dp))
  }
  Hero()
  Spacer(Modifier.height(26.dp))
  SubTitle(stringResource(Res.string.c3_activate_h))
  // Texty stránky pre úspech a chybu, odovzdané kartám.
  val pageOk = stringResource(Res.string.c3_page_ok)
  val pageErr = stringResource(Res.string.c3_page_error)
  Card { inactiveProFirstCard(c, flow, pageOk, pageErr, colors, this) }
  Spacer(Modifier.height(8.dp))
  // Systémová vlastnosť `-Donebmail.shotProKey=…` vloží kľúč do poľa vopred; nenastavená →
  // prázdne pole.
  val keyState = remember { mutableStateOf(System.getProperty("onebmail.shotProKey") ?: "") }
  val pastedState = remember { mutableStateOf<String?>(null) }
  // Živá validácia — prepočíta sa pri každej zmene kľúča.
  val live = remember(keyState.value) { c.check(keyState.value) }
  Card { inactiveProKeyCard(live, colors, c, keyState, pastedState, this) }
  Spacer(Modifier.height(8.dp))
  // Stav poľa pre kód.
  val codeState = remember { mutableStateOf("") }
  Card { inactiveProCodeCard(c, pageOk, pageErr, flow, colors, codeState, this) }
  Spacer(Modifier.height(14.dp))
  Row(verticalAlignment = Alignment.CenterVertically) {
    OneBIcon(FluentIcons.info, null, size = 16.dp, tint = colors.text3)
    Spacer(Modifier.width(6.dp))
    // Trailing space separates the caption from the link text that follows in the same row.
    OneBText("${stringResource(Res.string.c3_foot)} ", style = OneBTheme.typography.caption, color = colors.text3)
    val openAccount = stringResource(Res.string.c3_foot_link)
    // Keyed on the controller so Link gets the same onClick instance on each recomposition and a
    // new one only when c changes.
    Link(openAccount, onClick = remember(c) { { c.openAccount() } })
  }
  // Start padding 22.dp is the 16.dp icon plus the 6.dp spacer, so the privacy text lines up with
  // the footer text rather than the icon.
  OneBText(
    stringResource(Res.string.c3_privacy),
    Modifier.padding(start = 22.dp, top = 6.dp),
    style = OneBTheme.typography.caption,
    color = colors.text3,
  )
}
