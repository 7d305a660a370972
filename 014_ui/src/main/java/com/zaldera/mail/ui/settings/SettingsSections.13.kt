package com.zaldera.mail.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.zaldera.mail.core.api.AccountSyncStatus
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.ui.main.AccountPrompt
import com.zaldera.mail.ui.main.MainState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Helper functions for the settings sections: reading and writing state
// values, launching settings updates, drawing the mini preview cards, and
// building the authentication prompt for broken accounts.

private fun accountsState(accounts: State<List<Account>>): List<Account> = accounts.value

private fun statusMap(status: State<Map<AccountId, AccountSyncStatus>>): Map<AccountId, AccountSyncStatus> = status.value

private fun cardNameValue(name: MutableState<String>): String = name.value

private fun setCardNameValue(name: MutableState<String>, s: String) { name.value = s }

private fun cardMenuOpen(menu: MutableState<Boolean>): Boolean = menu.value

private fun setCardMenuOpen(menu: MutableState<Boolean>, z: Boolean) { menu.value = z }

private fun cardSubMenuOpen(menu: MutableState<Boolean>): Boolean = menu.value

private fun setCardSubMenuOpen(menu: MutableState<Boolean>, z: Boolean) { menu.value = z }

private fun aspectSettings(settings: State<AppSettings>): AppSettings = settings.value

/**
 * The update runs in scope, after this returns. The returned Job lets a caller wait for it or
 * cancel it.
 */
private fun aspectUpdate(scope: CoroutineScope, services: MailServices, f: (AppSettings) -> AppSettings): Job = scope.launch { services.settings.update(f) }

/** A tiny stylised email-list thumbnail — a rounded [card] pane with rows of [line] bars. */
private fun DrawScope.drawMiniList(
    card: Color, r: CornerRadius, d: Float, line: Color, x: Float, top: Float, lw: Float, lh: Float,
) {
    // The pane is drawn first so the line bars paint over it.
    drawRoundRect(color = card, topLeft = Offset(x, top), size = Size(lw, lh), cornerRadius = r)
    var ly = top
    while (ly < top + lh) {
        // Rows repeat every 17 * d. Each bar is drawn only if its row still fits inside the pane.
        // With d = 1 and lh = 40, rows start at 0, 17 and 34. The row at 34 draws no bars, since
        // 34 + 8 > 40.
        if (ly + 8 * d <= top + lh) drawRect(color = line, topLeft = Offset(x + 5 * d, ly + 5 * d), size = Size(lw * 0.76f, 3 * d))
        if (ly + 13 * d <= top + lh) drawRect(color = line, topLeft = Offset(x + 5 * d, ly + 11 * d), size = Size(lw * 0.76f, 2 * d))
        ly += 17 * d
    }
}

/** A tiny reading-pane thumbnail — a heading bar and body lines in the [line] colour. */
private fun DrawScope.drawMiniReading(
    card: Color, r: CornerRadius, line: Color, d: Float, x: Float, top: Float, rw: Float, rh: Float,
) {
    drawRoundRect(color = card, topLeft = Offset(x, top), size = Size(rw, rh), cornerRadius = r)
    // The heading bar.
    drawRect(color = line, topLeft = Offset(x + 6 * d, top + 7 * d), size = Size(rw * 0.6f, 5 * d))
    // a faint message body below.
    var ry = top + 22 * d
    // Body lines start 22 * d below the top and repeat every 7 * d. They stop after about half the
    // pane height, and never run past the pane's bottom edge.
    while (ry < top + 22 * d + rh * 0.5f && ry + 2 * d < top + rh) {
        drawRect(color = line, topLeft = Offset(x + 6 * d, ry), size = Size(rw * 0.84f, 2 * d))
        ry += 7 * d
    }
}

private fun readingSettings(settings: State<AppSettings>): AppSettings = settings.value

private fun notificationsSettings(settings: State<AppSettings>): AppSettings = settings.value

private fun privacySettings(settings: State<AppSettings>): AppSettings = settings.value

/**
 * Same as aspectUpdate, but the Job is dropped, so callers cannot wait for the write.
 */
private fun privacySet(scope: CoroutineScope, services: MailServices, t: (AppSettings) -> AppSettings) { scope.launch { services.settings.update(t) } }

private fun keysSettings(settings: State<AppSettings>): AppSettings = settings.value

private fun licensesOpen(licenses: MutableState<Boolean>): Boolean = licenses.value

private fun setLicensesOpen(licenses: MutableState<Boolean>, z: Boolean) { licenses.value = z }

private fun showAuthPrompt(pwAccounts: List<Account>, main: MainState?, status: State<Map<AccountId, AccountSyncStatus>>) {
                        // Pick the password-backed accounts actually showing a broken / expired
                        // login when any can be identified, else all password-backed accounts.
                        val broken = pwAccounts.filter { status.value[it.id] == AccountSyncStatus.AuthRequired }
                            .ifEmpty { pwAccounts }
                        // pwAccounts must be non-empty, or first() throws. With a null main,
                        // nothing is prompted.
                        main?.accountPrompt = AccountPrompt.Fix(broken.first().id, broken.map { it.id })
}
