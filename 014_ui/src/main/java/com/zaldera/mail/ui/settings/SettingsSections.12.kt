package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBLogo
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.b2_licenses_view
import com.zaldera.mail.ui.resources.b2_no_data
import com.zaldera.mail.ui.resources.b2_website
import com.zaldera.mail.ui.resources.settings_about_licenses
import com.zaldera.mail.ui.resources.settings_about_tagline
import com.zaldera.mail.ui.resources.settings_about_title
import com.zaldera.mail.ui.resources.settings_about_version
import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
fun AboutSection() {
  // When set, the licenses page replaces the whole section.
  var licenses by remember { mutableStateOf(false) }
  // The return below is what hides the rest of the section, so every call after it is skipped
  // while the flag is set. The callback passed in clears the flag to bring the normal view back.
  if (licenses) {
    LicensesPage({ licenses = false })
    return
  }
  val colors = OneBTheme.colors
  val scope = rememberCoroutineScope()
  SectionTitle(stringResource(Res.string.settings_about_title), null)
  Row(
    Modifier.padding(bottom = 20.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    OneBLogo(72.dp)
    Spacer(Modifier.width(16.dp))
    Column {
      OneBText(
        "1B Mail",
        style = OneBTheme.typography.subtitle.copy(fontSize = 18.sp),
        color = colors.text,
      )
      OneBText(
        stringResource(Res.string.settings_about_version, "0.1.7"),
        style = OneBTheme.typography.caption,
        color = colors.text3,
      )
    }
  }
  OneBText(
    stringResource(Res.string.settings_about_tagline),
    Modifier.padding(bottom = 20.dp),
    style = OneBTheme.typography.body,
    color = colors.text3,
  )
  OneBText(
    stringResource(Res.string.b2_no_data),
    Modifier.padding(bottom = 16.dp),
    style = OneBTheme.typography.body,
    color = colors.text3,
  )
  UpdatesBlock()
  Row(
    Modifier.padding(bottom = 20.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    OneBButton(
      stringResource(Res.string.b2_licenses_view),
      { licenses = true },
      icon = FluentIcons.document,
    )
    OneBButton(
      stringResource(Res.string.b2_website),
      {
        // The coroutine runs in this section's composition scope, so it is cancelled if the
        // section leaves composition first.
        scope.launch {
          Desktop.getDesktop().browse(URI("https://mail.example"))
        }
      },
      style = OneBButtonStyle.Subtle,
      icon = FluentIcons.globe,
    )
  }
  OneBText(
    stringResource(Res.string.settings_about_licenses),
    style = OneBTheme.typography.caption,
    color = colors.text3,
  )
  OneBText(
    "\u00a9 2026 Example Corp",
    Modifier.padding(top = 4.dp),
    style = OneBTheme.typography.caption,
    color = colors.text3,
  )
}
