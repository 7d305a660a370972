package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBTooltip
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_accounts_count
import org.jetbrains.compose.resources.pluralStringResource

@Composable
private fun MeAvatar() {
    val services = LocalServices.current
    val accounts by services.accounts.accounts.collectAsState()
    // An empty list, or a first account without a named default identity, gives a null name.
    val firstAccount = accounts.firstOrNull()
    val name = firstAccount?.defaultIdentity?.name
    // Without a named default identity only the spacing is kept.
    if (name == null) {
        Spacer(Modifier.width(8.dp))
        return
    }

    // Counts every account, though only the first is shown; the count picks the plural form and
    // also fills the format argument.
    val accountCount = accounts.size
    OneBTooltip(
        tooltip = name,
        subtitle = pluralStringResource(
            resource = Res.plurals.main_accounts_count,
            quantity = accountCount,
            accountCount,
        ),
    ) {
        meAvatarTooltipContent(name)
    }
}

@Composable
private fun meAvatarTooltipContent(name: String) {
    // Centres the 24dp avatar in 32dp, leaving (32 - 24) / 2 = 4dp on each side.
    Box(
        modifier = Modifier.size(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        InitialsAvatar(
            name = name,
            size = 24.dp,
            modifier = Modifier.size(24.dp),
        )
    }
}
