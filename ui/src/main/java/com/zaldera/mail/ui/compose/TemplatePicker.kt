package com.zaldera.mail.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.Template
import com.zaldera.mail.core.pro.TemplateFields
import com.zaldera.mail.designsystem.MenuAnchor
import com.zaldera.mail.designsystem.OneBMenu
import com.zaldera.mail.designsystem.OneBMenuItem
import com.zaldera.mail.designsystem.OneBMenuSeparator
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.ProIcons
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.c3_f_templates
import com.zaldera.mail.ui.resources.pf1_tpl_save_current
import org.jetbrains.compose.resources.stringResource
import org.jsoup.Jsoup

/**
 * The templates menu under the Templates button: the account's templates, most used first, each
 * with the start of its text as filled in for this message; then "new from this message" and the
 * way to the templates settings.
 */
@Composable
internal fun TemplatePicker(
    expanded: Boolean,
    state: ComposeState,
    context: TemplateFields.Context,
    onDismiss: () -> Unit,
    onPick: (Template) -> Unit,
    onManage: () -> Unit,
    onNewFromCurrent: () -> Unit,
) {
    val service = LocalServices.current.pro?.templates ?: return
    val all by service.templates.collectAsState()
    // Templates of another account are left out; those without an account serve every account.
    val shown = remember(all, state.accountId) {
        all.filter { it.accountId == null || it.accountId == state.accountId }
            .sortedWith(compareByDescending<Template> { it.uses }.thenBy { it.name.lowercase() })
    }
    OneBMenu(expanded, onDismiss, MenuAnchor.Below(6.dp), minWidth = 360.dp) {
        for (t in shown) {
            OneBMenuItem(
                t.name,
                { onPick(t) },
                icon = ProIcons.Template,
                trailingText = preview(t, context),
            )
        }
        if (shown.isNotEmpty()) OneBMenuSeparator()
        OneBMenuItem(stringResource(Res.string.pf1_tpl_save_current), onNewFromCurrent, icon = FluentIcons.add)
        OneBMenuItem(stringResource(Res.string.c3_f_templates), onManage, icon = FluentIcons.settings)
    }
}

/** The first words of [t]'s text with its fields filled in, questions shown by their label. */
private fun preview(t: Template, ctx: TemplateFields.Context): String {
    val text = TemplateFields.render(Jsoup.parse(t.bodyHtml).text(), ctx).joinToString("") { seg ->
        when (seg) {
            is TemplateFields.Segment.Text -> seg.text
            is TemplateFields.Segment.Field -> seg.value
            is TemplateFields.Segment.Question -> seg.label
        }
    }
    return if (text.length > 40) text.take(40).trimEnd() + "…" else text
}
