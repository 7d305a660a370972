/*
 * Renders one account's settings as two dropdowns, one for the signature and one for the offline
 * storage window. Each dropdown sits in its own Box with its own remembered open flag, so the two
 * menus open and close independently. Picking an offline option starts updateOfflineDays on the
 * card's coroutine scope.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.designsystem.OneBDropdownButton
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.settings_signature_default
import com.zaldera.mail.ui.resources.settings_signature_none
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
private fun AccountCard(
    account: Account,
    services: MailServices,
) {
    // The scope is tied to this composable, so updates launched from the menu are cancelled if the
    // card leaves composition.
    val scope = rememberCoroutineScope()
    Column {
        // ── Signature ──────────────────────────────────────────────────────────────
        Box {
            var menu by remember { mutableStateOf(false) }
            // Any non-null signatureHtml, even an empty string, counts as having a signature.
            val hasSig = account.defaultIdentity.signatureHtml != null
            OneBDropdownButton(
                stringResource(
                    if (hasSig)
                        Res.string.settings_signature_default
                    else
                        Res.string.settings_signature_none,
                ),
                { menu = true },
                Modifier.fillMaxWidth(),
            )
            // The menu items only mark the current state through selected and pass empty click
            // handlers.
            OneBMenu(menu, { menu = false }) {
                OneBMenuItem(stringResource(Res.string.settings_signature_default), {}, selected = hasSig)
                OneBMenuItem(stringResource(Res.string.settings_signature_none), {}, selected = !hasSig)
            }
        }

        // ── Offline storage window ─────────────────────────────────────────────────
        Box {
            var offlineMenu by remember { mutableStateOf(false) }
            OneBDropdownButton(
                offlineLabel(account.offlineDays),
                { offlineMenu = true },
                Modifier.fillMaxWidth(),
            )
            OneBMenu(offlineMenu, { offlineMenu = false }) {
                // Null is offered as a fourth choice beside the day counts and is passed unchanged
                // to offlineLabel and updateOfflineDays.
                for (d in listOf(30, 90, 365, null)) {
                    // Selection uses equality, so an account with offlineDays of 60 shows no item
                    // as selected.
                    OneBMenuItem(
                        offlineLabel(d),
                        { scope.launch { updateOfflineDays(services, account, d) } },
                        selected = account.offlineDays == d,
                    )
                }
            }
        }
    }
}
