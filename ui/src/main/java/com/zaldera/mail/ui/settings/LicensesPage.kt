package com.zaldera.mail.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zaldera.mail.designsystem.OneBButton
import com.zaldera.mail.designsystem.OneBButtonStyle
import com.zaldera.mail.designsystem.OneBDetails
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.reader.SystemActions
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.b2_credit_db
import com.zaldera.mail.ui.resources.b2_credit_db_access
import com.zaldera.mail.ui.resources.b2_credit_desktop
import com.zaldera.mail.ui.resources.b2_credit_dns
import com.zaldera.mail.ui.resources.b2_credit_editor
import com.zaldera.mail.ui.resources.b2_credit_font
import com.zaldera.mail.ui.resources.b2_credit_html
import com.zaldera.mail.ui.resources.b2_credit_http
import com.zaldera.mail.ui.resources.b2_credit_kotlinx
import com.zaldera.mail.ui.resources.b2_credit_language
import com.zaldera.mail.ui.resources.b2_credit_mail
import com.zaldera.mail.ui.resources.b2_credit_mime
import com.zaldera.mail.ui.resources.b2_credit_native
import com.zaldera.mail.ui.resources.b2_credit_qr
import com.zaldera.mail.ui.resources.b2_credit_ui
import com.zaldera.mail.ui.resources.b2_credit_view
import com.zaldera.mail.ui.resources.b2_licenses_view
import com.zaldera.mail.ui.resources.b2_website
import com.zaldera.mail.ui.resources.c3_feature_icons
import com.zaldera.mail.ui.resources.dx1_back
import com.zaldera.mail.ui.resources.settings_about_licenses
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

// Each licence is named with the address of its full text.
private const val APACHE_2 = "Apache License, Version 2.0: https://www.apache.org/licenses/LICENSE-2.0"
private const val MIT = "MIT License: https://opensource.org/license/mit"
private const val EPL_2 =
    "Eclipse Public License 2.0 (https://www.eclipse.org/legal/epl-2.0), or GNU General Public License, " +
        "version 2 with the GNU Classpath Exception"
private const val LGPL_21 = "GNU Lesser General Public License, version 2.1: https://www.gnu.org/licenses/old-licenses/lgpl-2.1.html"
private const val GPL_CPE = "GNU General Public License, version 2, with the Classpath Exception: https://openjdk.org/legal/gplv2+ce.html"
private const val BSD_3 = "BSD 3-Clause License: https://opensource.org/license/bsd-3-clause"
private const val FONT = "Bitstream Vera Fonts license, DejaVu changes in the public domain: https://dejavu-fonts.github.io/License.html"

/** The open-source software 1B Mail ships with. */
private val CREDITS = listOf(
    Credit("Kotlin", Res.string.b2_credit_language, "© JetBrains s.r.o. and contributors", "Apache-2.0", APACHE_2, "https://kotlinlang.org"),
    Credit("kotlinx.coroutines, kotlinx.serialization, kotlinx-datetime", Res.string.b2_credit_kotlinx, "© JetBrains s.r.o. and contributors", "Apache-2.0", APACHE_2, "https://github.com/Kotlin"),
    Credit("Compose Multiplatform and Skiko", Res.string.b2_credit_ui, "© JetBrains s.r.o., © The Android Open Source Project", "Apache-2.0", APACHE_2, "https://www.jetbrains.com/compose-multiplatform/"),
    Credit("Material icons", Res.string.c3_feature_icons, "© Google LLC", "Apache-2.0", APACHE_2, "https://fonts.google.com/icons"),
    Credit("Compose Rich Editor", Res.string.b2_credit_editor, "© Mohamed Rejeb", "Apache-2.0", APACHE_2, "https://github.com/MohamedRejeb/compose-rich-editor"),
    Credit("jsoup", Res.string.b2_credit_html, "© Jonathan Hedley", "MIT", MIT, "https://jsoup.org"),
    Credit("Eclipse Angus Mail", Res.string.b2_credit_mail, "© Eclipse Foundation and contributors", "EPL-2.0", EPL_2, "https://eclipse-ee4j.github.io/angus-mail/"),
    Credit("Apache James Mime4j", Res.string.b2_credit_mime, "© The Apache Software Foundation", "Apache-2.0", APACHE_2, "https://james.apache.org/mime4j/"),
    Credit("SQLDelight", Res.string.b2_credit_db_access, "© Square, Inc. / Cash App", "Apache-2.0", APACHE_2, "https://github.com/cashapp/sqldelight"),
    Credit("SQLite JDBC", Res.string.b2_credit_db, "© Taro L. Saito and contributors; SQLite is in the public domain", "Apache-2.0", APACHE_2, "https://github.com/xerial/sqlite-jdbc"),
    Credit("OkHttp", Res.string.b2_credit_http, "© Square, Inc.", "Apache-2.0", APACHE_2, "https://square.github.io/okhttp/"),
    Credit("MiniDNS", Res.string.b2_credit_dns, "© Florian Schmaus and contributors", "LGPL-2.1", LGPL_21, "https://github.com/MiniDNS/minidns"),
    Credit("ZXing", Res.string.b2_credit_qr, "© ZXing authors", "Apache-2.0", APACHE_2, "https://github.com/zxing/zxing"),
    Credit("dbus-java and Secret Service", Res.string.b2_credit_desktop, "© David M. / hypfvieh, © Sebastian Wiesendahl", "MIT", MIT, "https://github.com/hypfvieh/dbus-java"),
    Credit("JNA", Res.string.b2_credit_native, "© Timothy Wall and contributors", "Apache-2.0", APACHE_2, "https://github.com/java-native-access/jna"),
    Credit("JavaFX", Res.string.b2_credit_view, "© Oracle and/or its affiliates", "GPL-2.0 with Classpath Exception", GPL_CPE, "https://openjfx.io"),
    Credit("JCEF", Res.string.b2_credit_view, "© Marshall A. Greenblatt, © JetBrains s.r.o.", "BSD-3-Clause", BSD_3, "https://github.com/chromiumembedded/java-cef"),
    Credit("DejaVu Fonts", Res.string.b2_credit_font, "© Bitstream, Inc., DejaVu changes in the public domain", "Bitstream Vera License", FONT, "https://dejavu-fonts.github.io"),
)

/** The licences page of About: each component with its copyright, and its licence to unfold. */
@Composable
fun LicensesPage(onBack: () -> Unit) {
    val colors = OneBTheme.colors
    val type = OneBTheme.typography
    val scope = rememberCoroutineScope()
    Row(Modifier.padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        OneBIconButton(FluentIcons.arrowLeft, stringResource(Res.string.dx1_back), onBack, size = 32.dp)
        Spacer(Modifier.width(8.dp))
        OneBText(stringResource(Res.string.b2_licenses_view), style = type.title2, color = colors.text)
    }
    OneBText(stringResource(Res.string.settings_about_licenses), Modifier.padding(bottom = 12.dp), type.body, colors.text3)
    for (c in CREDITS) {
        OneBText(c.name, Modifier.padding(top = 10.dp), type.bodyStrong, colors.text)
        OneBText("${stringResource(c.what)} · ${c.copyright}", style = type.caption, color = colors.text3)
        OneBDetails(
            c.licenseName, c.license, Modifier.fillMaxWidth().padding(top = 4.dp),
            footer = {
                OneBButton(
                    stringResource(Res.string.b2_website), { scope.launch { SystemActions.browse(c.url) } },
                    style = OneBButtonStyle.Subtle, icon = FluentIcons.globe,
                )
            },
        )
    }
}
