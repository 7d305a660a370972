package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.Keymap
import com.zaldera.mail.designsystem.OneBKbd
import com.zaldera.mail.designsystem.OneBSegmented
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_cmd_archive
import com.zaldera.mail.ui.resources.main_cmd_delete
import com.zaldera.mail.ui.resources.main_cmd_flag_tip
import com.zaldera.mail.ui.resources.main_cmd_forward
import com.zaldera.mail.ui.resources.main_cmd_new_mail
import com.zaldera.mail.ui.resources.main_cmd_reply
import com.zaldera.mail.ui.resources.main_cmd_reply_all
import com.zaldera.mail.ui.resources.main_key_backspace
import com.zaldera.mail.ui.resources.main_key_delete
import com.zaldera.mail.ui.resources.main_key_insert
import com.zaldera.mail.ui.resources.main_key_shift
import com.zaldera.mail.ui.resources.main_mark_read
import com.zaldera.mail.ui.resources.main_mark_unread
import com.zaldera.mail.ui.resources.settings_key_prev_next
import com.zaldera.mail.ui.resources.settings_key_search
import com.zaldera.mail.ui.resources.settings_key_sync
import com.zaldera.mail.ui.resources.settings_key_undo
import com.zaldera.mail.ui.resources.settings_keys
import com.zaldera.mail.ui.resources.settings_keys_lead
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

// Keyboard shortcuts section: the keymap selector and the list of shortcut rows, each with its key badges.
@Composable
fun KeysSection() {
    val colors = OneBTheme.colors
    val services = LocalServices.current
    val settings by services.settings.values.collectAsState()
    val scope = rememberCoroutineScope()
    val shift = stringResource(Res.string.main_key_shift)
    SectionTitle(stringResource(Res.string.settings_keys), stringResource(Res.string.settings_keys_lead))
    // Option labels are matched to Keymap.entries by position, both for selectedIndex and for
    // entries[i] in onSelect, so this list must stay in the same order as the enum.
    OneBSegmented(
        options = listOf("Outlook", "Thunderbird", "Gmail"),
        selectedIndex = Keymap.entries.indexOf(settings.keymap),
        onSelect = remember(scope, services) {
            { i: Int -> scope.launch { services.settings.save(services.settings.values.first().copy(keymap = Keymap.entries[i])) } }
        },
        modifier = Modifier.padding(bottom = 14.dp),
    )
    val shortcuts = listOf(
        stringResource(Res.string.main_cmd_new_mail) to listOf("Ctrl", "N"),
        stringResource(Res.string.main_cmd_reply) to listOf("Ctrl", "R"),
        stringResource(Res.string.main_cmd_reply_all) to listOf("Ctrl", shift, "R"),
        stringResource(Res.string.main_cmd_forward) to listOf("Ctrl", "F"),
        stringResource(Res.string.main_cmd_delete) to listOf(stringResource(Res.string.main_key_delete)),
        stringResource(Res.string.main_cmd_archive) to listOf(stringResource(Res.string.main_key_backspace)),
        stringResource(Res.string.main_mark_read) to listOf("Ctrl", "Q"),
        stringResource(Res.string.main_mark_unread) to listOf("Ctrl", "U"),
        stringResource(Res.string.main_cmd_flag_tip) to listOf(stringResource(Res.string.main_key_insert)),
        stringResource(Res.string.settings_key_search) to listOf("Ctrl", "E"),
        stringResource(Res.string.settings_key_sync) to listOf("F9"),
        stringResource(Res.string.settings_key_undo) to listOf("Ctrl", "Z"),
        stringResource(Res.string.settings_key_prev_next) to listOf("↑", "↓"),
    )
    for ((action, keys) in shortcuts) {
        Row(
            Modifier.fillMaxWidth()
                .drawBehind(remember(colors) {
                    { drawLine(colors.slateSoft, Offset(0f, size.height), Offset(size.width, size.height), 1f) }
                })
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 makes the label take the leftover width, pushing the key badges to the
            // row's end.
            OneBText(action, modifier = Modifier.weight(1f), style = OneBTheme.typography.body, color = colors.text)
            for (k in keys) {
                // The spacer also comes before the first badge, which leaves a 3dp gap after the
                // label.
                Spacer(Modifier.width(3.dp))
                OneBKbd(k)
            }
        }
    }
}
