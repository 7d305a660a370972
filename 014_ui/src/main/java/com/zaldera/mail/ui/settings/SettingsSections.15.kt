package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountColor
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBMenuScope
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.settings_signature_default
import com.zaldera.mail.ui.resources.settings_signature_none
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
private fun AccountColorRow(
    colors: OneBColors,
    a: Account,
    scope: CoroutineScope,
    services: MailServices,
) {
    Row(
        Modifier.height(36.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Display order of the swatches. The remember calls below sit inside this loop and are
        // matched by position, so the list must keep the same length and order across
        // recompositions.
        listOf(
            AccountColor.BLUE,
            AccountColor.VIOLET,
            AccountColor.MAGENTA,
            AccountColor.ORANGE,
            AccountColor.GREEN,
            AccountColor.GRAY,
            AccountColor.TEAL,
            AccountColor.OCHRE,
        ).forEach { c ->
            val onColorClick: () -> Unit =
                remember(scope, services, a, c) { { scope.launch { AccountColorSwitch(services, a, c) } } }
            // The palette is looked up by enum ordinal, not by position in the list above, so
            // reordering the AccountColor entries changes which colour each swatch shows.
            Swatch(
                color = colors.account(c.ordinal),
                on = a.color == c,
                onClick = onColorClick,
            )
        }
    }
}

@Composable
private fun SignatureMenuItems(
    hasSig: Boolean,
    scope: OneBMenuScope,
) {
    // The two checks are complements of hasSig, so exactly one item is always checked.
    scope.OneBMenuItem(
        label = stringResource(Res.string.settings_signature_default),
        onClick = remember { {} },
        trailingCheck = hasSig,
    )
    scope.OneBMenuItem(
        label = stringResource(Res.string.settings_signature_none),
        onClick = remember { {} },
        trailingCheck = !hasSig,
    )
}
