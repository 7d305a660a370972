package com.zaldera.mail.ui.compose

import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.Template
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.Identity
import com.zaldera.mail.core.pro.TemplateFields
import com.zaldera.mail.core.pro.TemplateFields.Segment
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale

/**
 * Context for resolving template fields: the first recipient, the sending
 * identity, and the current subject unless this is a new message.
 */
fun ComposeState.templateContext(
    today: LocalDate,
    now: LocalTime,
    working: Set<DayOfWeek>,
    label: (String) -> String,
): TemplateFields.Context {
    val id: Identity? = identity()
    val address: Address? = to.firstOrNull()
    val originalSubject = if (mode != ComposeMode.NEW) subject else null
    return TemplateFields.Context(
        address, id?.name, id?.email, originalSubject, today, now, Locale.getDefault(), working, label,
    )
}

/**
 * Fill template [t] into the compose body: fields resolve to their values,
 * questions appear as their label text with a question mark style for the
 * user to type over, and the template's subject fills a blank new message.
 *
 * The fill is recorded as a [TemplateFill] so it can be undone. What is left
 * to answer is derived from the editor's own span styles, so it always
 * matches the visible text.
 */
fun ComposeState.insertTemplate(t: Template, ctx: TemplateFields.Context, dark: Boolean) {
    // Snapshot before any change so undo restores the exact prior body and subject.
    val undo = editor.toHtml()
    val undoSubject = subject
    // Phase 1: non-text segments are swapped for markers carrying their index.
    // Phase 2 sweeps the body for markers, puts the values in and styles them.
    val pending = mutableListOf<Segment>()
    val html = TemplateFields.renderHtml(t.bodyHtml, ctx) { seg ->
        if (seg is Segment.Text) TemplateFields.escapeHtml(seg.text)
        else {
            // The index is the segment's position in pending, so the third non-text segment
            // becomes marker 2.
            pending += seg
            "\ue000${pending.size - 1}\ue001"
        }
    }
    val body = editor.annotatedString.text
    val empty = body.isBlank()
    val doc = spaceParagraphs(html)
    if (empty) editor.setHtml(doc) else editor.insertHtmlAfterSelection(doc)

    val after = editor.annotatedString.text
    val markers = Regex("\ue000(\\d+)\ue001").findAll(after).toList()
    for (match in markers.asReversed()) {   // reversed: earlier ranges stay valid
        // An index with no matching segment leaves that marker untouched.
        val seg = pending.getOrNull(match.groupValues[1].toInt()) ?: continue
        val replacement = when (seg) {
            is Segment.Field -> seg.value
            is Segment.Question -> seg.label
            is Segment.Text -> seg.text
        }
        // IntRange is inclusive but TextRange's end is exclusive, hence +1. A marker at offsets
        // 10..12 becomes TextRange(10, 13).
        editor.replaceTextRange(TextRange(match.range.first, match.range.last + 1), replacement)
        val mark: SpanStyle = if (seg is Segment.Question) TemplateMarks.question(dark) else TemplateMarks.field(dark)
        // An empty value gets no style, since its span would cover nothing.
        if (replacement.isNotEmpty()) {
            editor.addSpanStyle(mark, TextRange(match.range.first, match.range.first + replacement.length))
        }
    }
    // Only a new message with a blank subject takes the template's subject.
    if (mode == ComposeMode.NEW && subject.isBlank() && !t.subject.isNullOrBlank()) {
        // Questions add nothing to the subject. The trim removes spacing left by a question at
        // either end.
        subject = TemplateFields.render(t.subject!!, ctx).joinToString("") {
            when (it) {
                is Segment.Text -> it.text
                is Segment.Field -> it.value
                is Segment.Question -> ""
            }
        }.trim()
    }
    // Repeated question labels are recorded once.
    templateFill = TemplateFill(t.name, pending.filterIsInstance<Segment.Question>().map { it.label }.distinct(), undo, undoSubject)
    changed()
}

/**
 * Pending question fields in body order: the distinct non-empty spans
 * carrying the [TemplateMarks.question] style whose text is still one of the
 * fill's questions. Duplicate spans (same offsets) are reported once.
 */
fun ComposeState.pendingQuestions(): List<Pair<String, TextRange>> {
    val fill = templateFill ?: return emptyList()
    return with(editor.annotatedString) {
        spanStyles.asSequence()
            .filter { TemplateMarks.isQuestion(it.item.background) && it.end > it.start }
            .map { text.substring(it.start, it.end) to TextRange(it.start, it.end) }
            .filter { (txt, _) -> txt in fill.questions }
            .distinctBy { it.second }
            .sortedBy { it.second.start }
            .toList()
    }
}

/**
 * A question span whose text is no longer one of the fill's questions has
 * been answered: remove its question style. Untouched occurrences are left
 * alone.
 */
fun ComposeState.settleAnsweredQuestions() {
    val fill = templateFill ?: return
    val a = editor.annotatedString
    val stale = a.spanStyles.filter {
        // Matching is by text, so an answer that equals any question label still counts as
        // pending.
        TemplateMarks.isQuestion(it.item.background) && it.end > it.start &&
                a.text.substring(it.start, it.end) !in fill.questions
    }
    stale.forEach { editor.removeSpanStyle(it.item, TextRange(it.start, it.end)) }
}

/**
 * Select the next pending (unfilled) question field — so the user can just type
 * over it. Searches forward from the caret, wrapping to the first. Returns
 * false when nothing is left.
 */
fun ComposeState.selectNextQuestion(): Boolean {
    val pending = pendingQuestions()
    if (pending.isEmpty()) return false
    val cursor = editor.selection.max
    // Uses the selection end, so with text selected the search starts after it. A question
    // starting exactly at the caret is chosen.
    val next = pending.firstOrNull { it.second.start >= cursor } ?: pending.first()
    editor.selection = next.second
    return true
}

/** Undo the pending template: restore the pre-apply body + subject. */
fun ComposeState.undoTemplate() {
    val fill = templateFill ?: return
    // Replaces the whole body, so edits made since the fill are lost too.
    editor.setHtml(fill.undoHtml)
    subject = fill.undoSubject
    templateFill = null
    changed()
}

/**
 * Drops the undo record without touching the text; undoTemplate then does nothing.
 */
fun ComposeState.finishTemplate() { templateFill = null }
