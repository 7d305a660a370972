package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.common.ProKeyCheck
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.c3_key_bad
import com.zaldera.mail.ui.resources.c3_key_expired
import com.zaldera.mail.ui.resources.c3_key_malformed
import com.zaldera.mail.ui.resources.c3_key_product
import com.zaldera.mail.ui.resources.c3_key_revoked
import com.zaldera.mail.ui.resources.c3_key_valid
import com.zaldera.mail.ui.resources.c3_key_valid_anon
import org.jetbrains.compose.resources.stringResource

/** Shows whether the checked Pro key is valid (with its holder's name or e-mail)
 *  or why it was rejected; shows nothing for an empty key. */
@Composable
private fun KeyCheckLine(r: ProKeyCheck, modifier: Modifier) {
    val colors = OneBTheme.colors
    // ok picks the icon and the colour of both icon and text; any unrecognised Invalid kind falls
    // back to the generic bad-key message.
    val (ok, text) = when (r) {
        is ProKeyCheck.Valid -> {
            // The name wins over the e-mail only when it is non-null; an empty name is still used,
            // and the e-mail is not tried.
            val who = r.name ?: r.email
            val s = who?.let { stringResource(Res.string.c3_key_valid, it) }.orEmpty()
            // orEmpty turns a missing holder into an empty string, so ifEmpty switches to the
            // wording without a name.
            true to s.ifEmpty { stringResource(Res.string.c3_key_valid_anon) }
        }
        is ProKeyCheck.Invalid -> false to stringResource(
            when (r.kind) {
                "WRONG_PRODUCT" -> Res.string.c3_key_product
                "MALFORMED" -> Res.string.c3_key_malformed
                "EXPIRED" -> Res.string.c3_key_expired
                "REVOKED" -> Res.string.c3_key_revoked
                else -> Res.string.c3_key_bad
            },
        )
        ProKeyCheck.Empty -> return   // nothing to show for an empty key
    }
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // No content description, since the text beside it states the same result.
        OneBIcon(
            if (ok) FluentIcons.checkmark else FluentIcons.errorCircle, null,
            size = 16.dp, tint = if (ok) colors.success else colors.danger,
        )
        Spacer(Modifier.width(6.dp))
        OneBText(
            text, style = OneBTheme.typography.caption.copy(fontWeight = FontWeight.Medium),
            color = if (ok) colors.success else colors.danger,
        )
    }
}
