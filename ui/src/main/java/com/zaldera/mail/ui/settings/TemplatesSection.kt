package com.zaldera.mail.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.core.api.ProServices
import com.zaldera.mail.core.api.Template
import com.zaldera.mail.designsystem.OneBIcon
import com.zaldera.mail.designsystem.OneBIconButton
import com.zaldera.mail.designsystem.OneBShapes
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTextField
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.designsystem.fluentClickable
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.designsystem.rememberSource
import com.zaldera.mail.render.PlainTextMessageView
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.ProIcons
import com.zaldera.mail.ui.common.ProUpsellCard
import com.zaldera.mail.ui.common.proAllowed
import com.zaldera.mail.ui.main.LocalMainState
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.reader.SystemActions
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.c3_f_templates_sub
import com.zaldera.mail.ui.resources.common_delete
import com.zaldera.mail.ui.resources.cp_untitled
import com.zaldera.mail.ui.resources.pf1_field_subject
import com.zaldera.mail.ui.resources.pf1_tpl_button
import com.zaldera.mail.ui.resources.pf1_ups_templates_text
import com.zaldera.mail.ui.resources.settings_import_tb
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/**
 * Templates settings: the saved templates on the left, the chosen one on the right with its name,
 * subject and text, saved as you type. New, copy, delete and import from the other accounts.
 * Without Pro the section shows the upsell only.
 */
@Composable
fun TemplatesSection() {
    val services = LocalServices.current
    val main = LocalMainState.current
    SectionTitle(stringResource(Res.string.pf1_tpl_button), stringResource(Res.string.c3_f_templates_sub))
    val pro = services.pro ?: return
    if (!proAllowed(ProFeature.TEMPLATES)) {
        ProUpsellCard(ProFeature.TEMPLATES, onSeePro = { main?.settingsSection = SettingsSection.PRO }, onNotNow = {})
        return
    }
    TemplatesEditor(pro, main)
}

@Composable
private fun TemplatesEditor(pro: ProServices, main: MainState?) {
    val colors = OneBTheme.colors
    val type = OneBTheme.typography
    val scope = rememberCoroutineScope()
    val templates by pro.templates.templates.collectAsState()
    val selectedId = remember { mutableStateOf("") }
    val untitled = stringResource(Res.string.cp_untitled)
    // The first template is chosen when nothing (or a deleted one) is.
    val selected = templates.firstOrNull { it.id == selectedId.value } ?: templates.firstOrNull()

    Row(Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        OneBIconButton(FluentIcons.add, untitled, { scope.launch { createTemplate(pro, untitled, selectedId) } }, size = 32.dp)
        OneBIconButton(
            FluentIcons.arrowDownload, stringResource(Res.string.settings_import_tb),
            { scope.launch { importTemplates(main, pro) } }, size = 32.dp,
        )
    }
    if (templates.isEmpty()) {
        OneBText(stringResource(Res.string.pf1_ups_templates_text), style = type.body, color = colors.text3)
        return
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Column(Modifier.width(220.dp)) {
            for (t in templates.sortedBy { it.name.lowercase() }) {
                val src = rememberSource()
                val on = t.id == selected?.id
                Row(
                    Modifier.fillMaxWidth().height(36.dp).clip(OneBShapes.control)
                        .background(if (on) colors.accentTint else colors.bgCard)
                        .fluentClickable(src) { selectedId.value = t.id }
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OneBText(t.name, Modifier.weight(1f), type.body, if (on) colors.accentText else colors.text, maxLines = 1)
                    if (t.uses > 0) OneBText("${t.uses}", style = type.caption, color = colors.text3)
                }
            }
        }
        Spacer(Modifier.width(16.dp))
        if (selected != null) {
            // Keyed on the template, so switching templates starts from its stored text.
            key(selected.id) { TemplateForm(pro, main, selected, selectedId) }
        }
    }
}

/** The chosen template's fields; edits are saved shortly after typing stops. */
@Composable
private fun TemplateForm(pro: ProServices, main: MainState?, t: Template, selectedId: androidx.compose.runtime.MutableState<String>) {
    val colors = OneBTheme.colors
    val scope = rememberCoroutineScope()
    val services = LocalServices.current
    var name by remember { mutableStateOf(t.name) }
    var subject by remember { mutableStateOf(t.subject.orEmpty()) }
    var body by remember { mutableStateOf(PlainTextMessageView.htmlToText(t.bodyHtml)) }
    // Counts edits since the form opened; 0 means nothing to save.
    var dirty by remember { mutableStateOf(0) }
    LaunchedEffect(dirty) {
        if (dirty == 0) return@LaunchedEffect
        val edit = dirty
        try {
            delay(600)
        } finally {
            // A newer edit restarts this effect and saves itself; otherwise save, even when the form goes away.
            if (edit == dirty) withContext(NonCancellable) {
                pro.templates.save(
                    t.copy(name = name.ifBlank { t.name }, subject = subject.ifBlank { null }, bodyHtml = services.html.plainToHtml(body)),
                )
            }
        }
    }
    Column(
        Modifier.fillMaxWidth().background(colors.bgSubtle, OneBShapes.xl)
            .border(1.dp, colors.strokeSubtle, OneBShapes.xl).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OneBIcon(ProIcons.Template, null, size = 18.dp, tint = colors.accentText)
            Spacer(Modifier.width(8.dp))
            OneBTextField(name, { name = it; dirty++ }, Modifier.weight(1f), placeholder = stringResource(Res.string.cp_untitled))
            OneBIconButton(FluentIcons.copy, null, {
                SystemActions.copyToClipboard(body)
                scope.launch { showTemplateCopiedToast(main) }
            }, size = 32.dp)
            OneBIconButton(FluentIcons.delete, stringResource(Res.string.common_delete), {
                dirty = 0
                scope.launch { deleteSelectedTemplate(pro, mutableStateOf(t.id)); selectedId.value = "" }
            }, size = 32.dp)
        }
        OneBTextField(subject, { subject = it; dirty++ }, Modifier.fillMaxWidth(), placeholder = stringResource(Res.string.pf1_field_subject))
        OneBTextField(body, { body = it; dirty++ }, Modifier.fillMaxWidth().heightIn(min = 220.dp), height = 220.dp, singleLine = false)
    }
}
