package com.zaldera.mail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBSwitch
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.dx1_accounts_to_send
import com.zaldera.mail.ui.resources.dx1_include_passwords
import com.zaldera.mail.ui.resources.dx1_include_passwords_none
import com.zaldera.mail.ui.resources.dx1_include_passwords_sub
import com.zaldera.mail.ui.resources.dx1_n_of_m
import com.zaldera.mail.ui.resources.dx1_side_hint
import org.jetbrains.compose.resources.stringResource

@Composable
private fun AccountsColumn(st: SendToPhoneState, accounts: List<Account>, modifier: Modifier) {
    val colors = OneBTheme.colors
    val locked = st.locked
    // Locked state dims the password option's texts.
    val dim = if (locked) 0.6f else 1f
    Column(modifier) {
        Row(Modifier.padding(top = 2.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight makes the title take the spare width, pushing the counter to the row's end.
            OneBText(
                stringResource(Res.string.dx1_accounts_to_send),
                Modifier.weight(1f),
                style = OneBTheme.typography.bodyStrong,
                color = colors.text,
            )
            // Counts selected ids against all listed accounts, e.g. 2 selected of 5 shows as "2 of
            // 5".
            OneBText(
                stringResource(Res.string.dx1_n_of_m, st.selected.size, accounts.size),
                style = OneBTheme.typography.caption.copy(fontSize = 12.sp),
                color = colors.text3,
            )
        }
        for (a in accounts) {
            // Each row gets the shared password flag and lock state; tapping a row toggles that
            // account's id in the selection.
            AccountRow(a, a.id in st.selected, st.includePasswords, locked) { st.toggle(a.id) }
        }
        // Accounts that sign in with a password rather than OAuth.
        val pw = accounts.filter { !it.usesOAuth }
        Row(
            Modifier
                .padding(top = 4.dp)
                .fillMaxWidth()
                .background(colors.bgSubtle, OneBShapes.xl)
                .border(1.dp, colors.strokeSubtle, OneBShapes.xl)
                .padding(horizontal = 12.dp, vertical = 10.dp)
        ) {
            Column(Modifier.weight(1f)) {
                OneBText(
                    stringResource(Res.string.dx1_include_passwords),
                    style = OneBTheme.typography.bodyStrong,
                    color = colors.text.copy(alpha = dim),
                )
                OneBText(
                    if (pw.isEmpty()) {
                        stringResource(Res.string.dx1_include_passwords_none)
                    } else {
                        stringResource(Res.string.dx1_include_passwords_sub, pw.joinToString(", ") { it.email })
                    },
                    Modifier.padding(top = 1.dp),
                    style = OneBTheme.typography.caption,
                    color = colors.text3.copy(alpha = dim),
                )
            }
            Spacer(Modifier.width(10.dp))
            // Enabled only when not locked and at least one account uses a password, so the toggle
            // can't be flipped when nothing would change or while locked.
            OneBSwitch(
                st.includePasswords,
                { st.includePasswords = it },
                Modifier.padding(top = 2.dp),
                !locked && pw.isNotEmpty(),
            )
        }
        OneBText(
            stringResource(Res.string.dx1_side_hint),
            Modifier.padding(start = 2.dp, top = 8.dp),
            style = OneBTheme.typography.caption,
            color = colors.text3,
        )
    }
}
