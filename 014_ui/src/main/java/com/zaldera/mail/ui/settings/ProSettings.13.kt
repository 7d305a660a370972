package com.zaldera.mail.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBColors
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTextField
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.common.ProController
import com.zaldera.mail.ui.common.ProKeyCheck
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.c3_activate
import com.zaldera.mail.ui.resources.c3_paste_sub
import com.zaldera.mail.ui.resources.c3_paste_title
import org.jetbrains.compose.resources.stringResource

/**
 * Body of the Pro card while no key is active: title row, key field with activate button, and the
 * animated check result. Key and pasted-check state are owned by the caller.
 */
@Composable
private fun inactiveProCardContent(
    live: ProKeyCheck?,
    colors: OneBColors,
    controller: ProController,
    keyState: androidx.compose.runtime.MutableState<String>,
    pastedState: androidx.compose.runtime.MutableState<ProKeyCheck?>,
    cardScope: ColumnScope,
) {
    // Running in the card's ColumnScope makes AnimatedVisibility below resolve to the ColumnScope
    // overload.
    with(cardScope) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RowIcon(FluentIcons.key)
                    Column(Modifier.weight(1f)) {
                        OneBText(
                            text = stringResource(Res.string.c3_paste_title),
                            style = OneBTheme.typography.bodyStrong,
                            color = colors.text,
                        )
                        OneBText(
                            text = stringResource(Res.string.c3_paste_sub),
                            style = OneBTheme.typography.caption,
                            color = colors.text3,
                            modifier = Modifier.padding(top = 1.dp),
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.padding(start = 46.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OneBTextField(
                        value = inactiveProKey(keyState),
                        onValueChange = { inactiveProKeyChanged(keyState, pastedState, it) },
                        modifier = Modifier.weight(1f),
                        placeholder = "1BMAIL-PRO1.…",
                        null,
                        64.dp,
                        false,
                    )
                    Spacer(Modifier.width(12.dp))
                    // Stays disabled while the key is empty or whitespace only, so a blank key
                    // never reaches inactiveProActivate.
                    OneBButton(
                        stringResource(Res.string.c3_activate),
                        onClick = { inactiveProActivate(controller, keyState, pastedState) },
                        enabled = inactiveProKey(keyState).isNotBlank(),
                    )
                }
                // A pasted verdict wins; otherwise the live check is shown once it is
                // valid or the entered key is longer than 40 characters.
                val shown = inactiveProCheck(pastedState) ?: live
                    .takeIf { it is ProKeyCheck.Valid || inactiveProKey(keyState).length > 40 }
                // Hidden both when nothing qualifies to be shown and when the check reports Empty.
                AnimatedVisibility(
                    visible = shown != null && shown !is ProKeyCheck.Empty,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically(),
                ) {
                    // The content is still composed during the exit animation, so shown may be
                    // null or Empty here.
                    inactiveProVisibleContent(shown, this)
                }
    }
}
