/*
 * Builds two settings rows. The text-size row reads the saved zoom percentage from the settings
 * flow and writes each change back through a coroutine, so the label, check mark and button states
 * follow the stored value. The Google row checks the account's sign-in type. For an OAuth account,
 * it saves both servers as app-password and then calls the callback; otherwise it passes the
 * callback straight to the button.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBDropdownButton
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.GoogleSignIn
import com.zaldera.mail.ui.common.UiScale
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.X1_switch_google
import com.zaldera.mail.ui.resources.X1_text_size
import com.zaldera.mail.ui.resources.X1_text_size_bigger
import com.zaldera.mail.ui.resources.X1_text_size_default
import com.zaldera.mail.ui.resources.X1_text_size_smaller
import com.zaldera.mail.ui.resources.X1_text_size_sub
import com.zaldera.mail.ui.resources.X1_use_app_password
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

// ---- Small shared rows ----

/** Text size: - / % dropdown / + . Choices are the [UiScale.steps]. */
@Composable
fun TextSizeRow() {
    val services = LocalServices.current
    // Collecting as state recomposes the row after each saved change, so the controls never keep a
    // stale local copy of the zoom.
    val settings by services.settings.values.collectAsState()
    val scope = rememberCoroutineScope()
    val zoom = settings.uiZoomPercent
    // Each write copies the whole settings value with only uiZoomPercent replaced, launched in the
    // composition's scope.
    fun setZoom(v: Int) { scope.launch { services.settings.update { it.copy(uiZoomPercent = v) } } }
    val defaultLabel = stringResource(Res.string.X1_text_size_default)
    // Only exactly 100 gets the default suffix; for example 110 shows "110 %".
    fun label(v: Int) = if (v == 100) "100 % · $defaultLabel" else "$v %"
    ToggleRow(FluentIcons.textFont, stringResource(Res.string.X1_text_size), stringResource(Res.string.X1_text_size_sub)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Enabled only while zoom is above the first entry of steps, so the minus button stops
            // at the smallest choice.
            OneBIconButton(FluentIcons.subtract, stringResource(Res.string.X1_text_size_smaller),
                onClick = { setZoom(UiScale.step(zoom, -1)) }, enabled = zoom > UiScale.steps.first())
            Spacer(Modifier.width(4.dp))
            Box {
                // The open flag is remembered across recompositions and is only ever set by the
                // dropdown button and cleared by dismissal or a choice.
                var menu by remember { mutableStateOf(false) }
                OneBDropdownButton(label(zoom), { menu = true }, Modifier.widthIn(min = 200.dp, max = 260.dp), 200.dp)
                OneBMenu(menu, { menu = false }) {
                    for (s in UiScale.steps) {
                        // A choice saves the zoom and closes the menu; the check goes to the entry
                        // equal to zoom, so a zoom outside steps checks none.
                        OneBMenuItem(label(s), onClick = { setZoom(s); menu = false }, checked = s == zoom)
                    }
                }
            }
            Spacer(Modifier.width(4.dp))
            // Mirrors the minus button: enabled only while zoom is below the last entry of steps.
            OneBIconButton(FluentIcons.add, stringResource(Res.string.X1_text_size_bigger),
                onClick = { setZoom(UiScale.step(zoom, 1)) }, enabled = zoom < UiScale.steps.last())
        }
    }
}

/** Secondary Google actions for a Google account: use an app password instead for
 *  one signed in via OAuth, or switch to Google sign-in for an app-password one.
 *  Shown only when Google sign-in is available. */
@Composable
fun GoogleAccountButtons(a: Account, onReauth: () -> Unit) {
    val services = LocalServices.current
    // Returns before any button is composed, so nothing shows for a non-Google account or when
    // Google sign-in is unavailable.
    if (!GoogleSignIn.isGoogle(a) || !GoogleSignIn.available(services)) return
    val scope = rememberCoroutineScope()
    if (GoogleSignIn.usesGoogleOAuth(a)) {
        OneBButton(stringResource(Res.string.X1_use_app_password), {
            // The account update suspends, so it runs in the scope; onReauth follows only after
            // the update returns.
            scope.launch { googleReauth(services, a, onReauth) }
        }, style = OneBButtonStyle.Subtle, icon = FluentIcons.key)
    } else {
        // For an account not on Google OAuth, the button calls onReauth directly without changing
        // the account.
        OneBButton(stringResource(Res.string.X1_switch_google), onReauth,
            style = OneBButtonStyle.Subtle, icon = FluentIcons.globe)
    }
}

/** Moves a Google account off Google sign-in onto an app password, then asks for the password
 *  through [onReauth]. */
private suspend fun googleReauth(services: MailServices, a: Account, onReauth: () -> Unit) {
    // Incoming and outgoing auth are switched together; every other account field is kept by copy.
    services.accounts.update(
        a.copy(
            incoming = a.incoming.copy(auth = AuthMethod.APP_PASSWORD),
            outgoing = a.outgoing.copy(auth = AuthMethod.APP_PASSWORD),
        ),
    )
    // Reached only if update completes without throwing.
    onReauth()
}
