/*
 * Turns mail rules into text for the rules UI. It provides short labels for fields, operators,
 * actions, snooze periods and priorities, and a one-sentence summary of a whole rule in which the
 * user's values are SemiBold. kindOf sorts each field into a kind, and that kind decides the
 * offered operators, the default condition and part of the sentence wording. ruleSentence gets
 * Phrase objects from conditionPhrase and actionPhrase and then fills each VALUE_MARK with the
 * next value, in order. The composable functions read string resources, so they must be called
 * during composition.
 */
package com.zaldera.mail.ui.rules

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathData
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId
import com.zaldera.mail.core.rules.MailRule
import com.zaldera.mail.core.rules.RuleAction
import com.zaldera.mail.core.rules.RuleActionType
import com.zaldera.mail.core.rules.RuleCondition
import com.zaldera.mail.core.rules.RuleEngine
import com.zaldera.mail.core.rules.RuleField
import com.zaldera.mail.core.rules.RuleOp
import com.zaldera.mail.ui.resources.*

import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

// --- rule/label helpers ---

/** Icon for the rules screen: three lines with an arrow. */
val RulesIcon: ImageVector by lazy {
    // The viewport is 20×20 units at 20dp, so path coordinates map one unit to one dp.
    ImageVector.Builder("Rules", 20.dp, 20.dp, 20f, 20f).apply {
        addPath(
            PathData {
                // Three bars, each one unit thick, at y 5, 9.5 and 14. The middle bar stops at x 9
                // to leave room for the arrow.
                moveTo(3f, 5f)
                lineTo(11f, 5f)
                lineTo(11f, 6f)
                lineTo(3f, 6f)
                close()
                moveTo(3f, 9.5f)
                lineTo(9f, 9.5f)
                lineTo(9f, 10.5f)
                lineTo(3f, 10.5f)
                close()
                moveTo(3f, 14f)
                lineTo(11f, 14f)
                lineTo(11f, 15f)
                lineTo(3f, 15f)
                close()
                // The arrow's shaft runs from x 12 to 15.3 and its head points right, with the tip
                // at (17.2, 10), level with the middle bar.
                moveTo(12f, 9.5f)
                lineTo(15.3f, 9.5f)
                lineTo(13.6f, 7.8f)
                lineTo(14.3f, 7.1f)
                lineTo(17.2f, 10f)
                lineTo(14.3f, 12.9f)
                lineTo(13.6f, 12.2f)
                lineTo(15.3f, 10.5f)
                lineTo(12f, 10.5f)
                close()
            },
            fill = SolidColor(Color.Black),
        )
    }.build()
}

/**
 * Display order of condition fields. It names the same 17 fields that fieldLabel's exhaustive when
 * covers, so a new RuleField needs a label there and a place here.
 */
val FIELD_ORDER = listOf(
    RuleField.FROM, RuleField.TO, RuleField.CC, RuleField.ANY_RECIPIENT, RuleField.SUBJECT, RuleField.BODY,
    RuleField.SENDER_KNOWN, RuleField.FROM_ME, RuleField.HAS_ATTACHMENT, RuleField.SIZE, RuleField.ACCOUNT,
    RuleField.FOLDER, RuleField.HEADER, RuleField.LIST_ID, RuleField.BULK, RuleField.PRIORITY, RuleField.AGE_DAYS,
)

/**
 * Display order of action types, listing the same 12 types that actionLabel maps.
 */
val ACTION_ORDER = listOf(
    RuleActionType.MOVE, RuleActionType.COPY, RuleActionType.ARCHIVE, RuleActionType.DELETE,
    RuleActionType.MARK_READ, RuleActionType.FLAG, RuleActionType.CATEGORY, RuleActionType.FOCUSED,
    RuleActionType.OTHER, RuleActionType.SNOOZE, RuleActionType.NO_NOTIFY, RuleActionType.NOTIFY_ALWAYS,
)

/** Placeholder in phrase templates where a bold literal value is inserted. */
private const val VALUE_MARK = '\u0001'

/**
 * Short field names for pickers (pf4_f_*), separate from the sentence forms (pf4_sf_*) used by
 * conditionPhrase.
 */
internal fun fieldLabel(f: RuleField) = when (f) {
    RuleField.FROM -> Res.string.pf4_f_from
    RuleField.TO -> Res.string.pf4_f_to
    RuleField.CC -> Res.string.pf4_f_cc
    RuleField.ANY_RECIPIENT -> Res.string.pf4_f_any
    RuleField.SUBJECT -> Res.string.pf4_f_subject
    RuleField.BODY -> Res.string.pf4_f_body
    RuleField.SENDER_KNOWN -> Res.string.pf4_f_known
    RuleField.FROM_ME -> Res.string.pf4_f_me
    RuleField.HAS_ATTACHMENT -> Res.string.pf4_f_attach
    RuleField.SIZE -> Res.string.pf4_f_size
    RuleField.ACCOUNT -> Res.string.pf4_f_account
    RuleField.FOLDER -> Res.string.pf4_f_folder
    RuleField.HEADER -> Res.string.pf4_f_header
    RuleField.LIST_ID -> Res.string.pf4_f_listid
    RuleField.BULK -> Res.string.pf4_f_bulk
    RuleField.PRIORITY -> Res.string.pf4_f_priority
    RuleField.AGE_DAYS -> Res.string.pf4_f_age
}

/**
 * The when has no else, so adding a RuleField fails to compile until the field is given a kind
 * here. opsFor, defaultCondition and conditionPhrase all depend on that kind.
 */
internal fun kindOf(f: RuleField): FieldKind = when (f) {
    RuleField.FROM, RuleField.TO, RuleField.CC, RuleField.ANY_RECIPIENT -> FieldKind.ADDRESS
    RuleField.SUBJECT, RuleField.BODY, RuleField.FOLDER, RuleField.HEADER, RuleField.LIST_ID -> FieldKind.TEXT
    RuleField.SENDER_KNOWN, RuleField.FROM_ME, RuleField.HAS_ATTACHMENT, RuleField.BULK -> FieldKind.BOOL
    RuleField.SIZE -> FieldKind.NUMBER_SIZE
    RuleField.AGE_DAYS -> FieldKind.NUMBER_AGE
    RuleField.ACCOUNT -> FieldKind.ACCOUNT
    RuleField.PRIORITY -> FieldKind.PRIORITY
}

/**
 * The first operator in each list is the one defaultCondition picks for that kind: CONTAINS, YES,
 * GREATER or IS.
 */
internal fun opsFor(f: RuleField): List<RuleOp> = when (kindOf(f)) {
    FieldKind.ADDRESS, FieldKind.TEXT ->
        listOf(RuleOp.CONTAINS, RuleOp.NOT_CONTAINS, RuleOp.IS, RuleOp.IS_NOT, RuleOp.STARTS_WITH, RuleOp.ENDS_WITH, RuleOp.HAS_ANY, RuleOp.MATCHES)
    FieldKind.BOOL -> listOf(RuleOp.YES, RuleOp.NO)
    FieldKind.NUMBER_SIZE, FieldKind.NUMBER_AGE -> listOf(RuleOp.GREATER, RuleOp.LESS)
    FieldKind.ACCOUNT, FieldKind.PRIORITY -> listOf(RuleOp.IS, RuleOp.IS_NOT)
}

/**
 * 10485760 bytes is 10 × 1024 × 1024, which sizeText shows as "10 MB". Account conditions and text
 * conditions are built without a value, so they rely on RuleCondition's own default.
 */
internal fun defaultCondition(f: RuleField): RuleCondition = when (kindOf(f)) {
    FieldKind.BOOL -> RuleCondition(f, RuleOp.YES)
    FieldKind.NUMBER_SIZE -> RuleCondition(f, RuleOp.GREATER, "10485760")
    FieldKind.NUMBER_AGE -> RuleCondition(f, RuleOp.GREATER, "30")
    FieldKind.ACCOUNT -> RuleCondition(f, RuleOp.IS)
    FieldKind.PRIORITY -> RuleCondition(f, RuleOp.IS, "high")
    else -> RuleCondition(f, RuleOp.CONTAINS)
}

/**
 * The field only changes the wording in two cases: GREATER/LESS on AGE_DAYS read as older/newer,
 * and YES/NO on FROM_ME read as me/not me.
 */
internal fun opLabel(
    f: RuleField,
    op: RuleOp,
): StringResource {
    return when (op) {
        RuleOp.CONTAINS -> Res.string.pf4_op_contains
        RuleOp.NOT_CONTAINS -> Res.string.pf4_op_not_contains
        RuleOp.IS -> Res.string.pf4_op_is
        RuleOp.IS_NOT -> Res.string.pf4_op_is_not
        RuleOp.STARTS_WITH -> Res.string.pf4_op_starts
        RuleOp.ENDS_WITH -> Res.string.pf4_op_ends
        RuleOp.HAS_ANY -> Res.string.pf4_op_any
        RuleOp.MATCHES -> Res.string.pf4_op_matches
        RuleOp.GREATER -> if (f == RuleField.AGE_DAYS) Res.string.pf4_op_older else Res.string.pf4_op_over
        RuleOp.LESS -> if (f == RuleField.AGE_DAYS) Res.string.pf4_op_newer else Res.string.pf4_op_under
        RuleOp.YES -> if (f == RuleField.FROM_ME) Res.string.pf4_op_me else Res.string.pf4_op_yes
        RuleOp.NO -> if (f == RuleField.FROM_ME) Res.string.pf4_op_not_me else Res.string.pf4_op_no
    }
}

/**
 * Short action names for pickers. The sentence forms come from actionPhrase.
 */
internal fun actionLabel(t: RuleActionType) = when (t) {
    RuleActionType.MOVE -> Res.string.pf4_a_move
    RuleActionType.COPY -> Res.string.pf4_a_copy
    RuleActionType.ARCHIVE -> Res.string.pf4_a_archive
    RuleActionType.DELETE -> Res.string.pf4_a_delete
    RuleActionType.MARK_READ -> Res.string.pf4_a_read
    RuleActionType.FLAG -> Res.string.pf4_a_flag
    RuleActionType.CATEGORY -> Res.string.pf4_a_category
    RuleActionType.FOCUSED -> Res.string.pf4_a_focused
    RuleActionType.OTHER -> Res.string.pf4_a_other
    RuleActionType.SNOOZE -> Res.string.pf4_a_snooze
    RuleActionType.NO_NOTIFY -> Res.string.pf4_a_no_notify
    RuleActionType.NOTIFY_ALWAYS -> Res.string.pf4_a_notify
}

/**
 * Stored snooze codes. snoozeLabel and actionPhrase treat any other code, or null, as one day.
 */
val SNOOZE_CHOICES = listOf("4h", "1d", "2d", "7d")

/** Localized label for a stored snooze period. */
internal fun snoozeLabel(v: String?) = when (v) {
    "4h" -> Res.string.pf4_snooze_4h
    "2d" -> Res.string.pf4_snooze_2d
    "7d" -> Res.string.pf4_snooze_7d
    else -> Res.string.pf4_snooze_1d
}

/** Localized label for a stored priority value. */
internal fun priorityLabel(v: String) = when (v.lowercase()) {
    "high" -> Res.string.pf4_prio_high
    "low" -> Res.string.pf4_prio_low
    else -> Res.string.pf4_prio_normal
}

/**
 * Exact multiples of 1 MiB print whole, and other sizes of at least 1 MiB get one decimal. Below
 * that, sizes round down to KB with a floor of 1. For example, 10485760 gives "10 MB", 1572864
 * gives "1.5 MB", and both 500 and 0 give "1 KB".
 */
internal fun sizeText(bytes: Long): String =
    if (bytes >= 1024 * 1024 && bytes % (1024 * 1024) == 0L) "${bytes / (1024 * 1024)} MB"
    else if (bytes >= 1024 * 1024) "%.1f MB".format(bytes / 1048576.0)
    else "${(bytes / 1024).coerceAtLeast(1)} KB"

/** "Parent › Child" path for a folder, resolved against the loaded folder map (at most 20 levels). */
internal fun folderTrail(f: Folder, all: Map<FolderId, Folder>): String {
    // Names are collected from child to parent, then reversed. For A → B → C starting at C, the
    // list is [C, B, A] and the result is "A › B › C".
    val parts = mutableListOf<String>()
    var cur: Folder? = f
    var guard = 0
    // The counter allows at most 20 names, so a parent cycle still ends. Deeper chains lose their
    // topmost ancestors, and a parentId missing from the map ends the walk there.
    while (cur != null && guard++ < 20) {
        parts += cur.name
        cur = cur.parentId?.let { all[it] }
    }
    return parts.reversed().joinToString(" › ")
}

/**
 * Resolve a rule action's stored folder path to the UI's folder label
 * ("Parent › Child"), so an action shows the folder name rather than the raw
 * stored path. The path is looked up in the action's target account when it
 * names one, else in any account. Falls back to the raw path (slashes as
 * separators) when no folder matches.
 */
internal fun actionFolderName(a: RuleAction, accounts: List<Account>, folders: List<Folder>): String {
    // A null folder is treated as an empty path.
    val path = a.folder.orEmpty()
    // The account is matched by email, ignoring case. If none matches, accountId stays null and
    // folders from every account are searched.
    val accountId = accounts.firstOrNull { it.email.equals(a.account, true) }?.id
    val match = folders.firstOrNull { f ->
        val inAccount = accountId == null || f.accountId == accountId
        // The first folder in list order that matches wins, either by its exact serverId or by
        // RuleEngine.samePath.
        inAccount && (f.serverId == path || RuleEngine.samePath(f.serverId, path))
    }
    // The parent map is built from all folders, not only the matched account's, before the trail
    // is walked.
    if (match != null) return folderTrail(match, folders.associateBy { it.id })
    // For example, "Work/Projects" becomes "Work › Projects".
    return path.replace("/", " › ")
}

/**
 * The rule as one sentence: conditions joined by "and"/"or", then the
 * exceptions, then the actions. The user's literal values are set in
 * SemiBold and unquoted; the connecting words stay normal weight.
 */
@Composable
internal fun ruleSentence(rule: MailRule, accounts: List<Account>, folders: List<Folder>): AnnotatedString {
    // The connectors are padded with spaces here so the joins below can append them directly.
    val and = " " + stringResource(Res.string.pf4_s_and) + " "
    val or = " " + stringResource(Res.string.pf4_s_or) + " "
    // Between conditions, matchAll chooses "and" and otherwise "or". Exceptions further down are
    // always joined with "or".
    val joinW = if (rule.matchAll) and else or
    // All phrases and templates are resolved before the string is built. The builder only
    // assembles text.
    val conds = rule.conditions.map { conditionPhrase(it, accounts) }
    val excs = rule.exceptions.map { conditionPhrase(it, accounts) }
    val acts = rule.actions.map { actionPhrase(it, accounts, folders) }
    val excTmpl = stringResource(Res.string.pf4_s_except)
    val arrow = stringResource(Res.string.pf4_s_then)

    return buildAnnotatedString {
        // One flag is shared by every phrase call, so only the first phrase of the sentence is
        // capitalized.
        var first = true
        // Capitalizes the sentence's first letter and bolds each marked value.
        fun phrase(p: Phrase) {
            // For example, a template starting "from" becomes "From" when it is the first phrase.
            val t = if (first) p.template.replaceFirstChar { it.titlecase() } else p.template
            first = false
            // vi counts the marks consumed so far. Each mark takes the next value in order; a
            // missing value yields an empty bold run, and extra values are ignored.
            var vi = 0
            var i = 0
            while (i < t.length) {
                val m = t.indexOf(VALUE_MARK, i)
                // Once no mark is left, the rest of the template is appended as plain text.
                if (m < 0) { append(t.substring(i)); break }
                append(t.substring(i, m))
                // For the template "subject contains M or M" with values [a, b], the output is
                // "subject contains ", bold a, " or ", bold b.
                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(p.values.getOrElse(vi++) { "" }) }
                i = m + 1
            }
        }
        // The join word goes before every condition except the first.
        conds.forEachIndexed { i, p -> if (i > 0) append(joinW); phrase(p) }

        if (excs.isNotEmpty()) {
            append(" ")
            // The exception templates are joined, and their values are flattened in the same
            // order, so the marks and values still pair up one to one.
            val joined = excs.joinToString(or) { it.template } // X <connector> Y, values in order
            // The "%1$s" placeholder splits the exception template into the text before and after
            // the joined exceptions. Without the placeholder, the whole template goes before them
            // and nothing after.
            val parts = excTmpl.split("%1\$s")
            append(parts[0])
            phrase(Phrase(joined, excs.flatMap { it.values }))
            append(parts.getOrElse(1) { "" })
        }
        // The "then" word is appended even when the rule has no conditions.
        append(" " + arrow + " ")
        acts.forEachIndexed { i, p -> if (i > 0) append(", "); phrase(p) }
    }
}

/**
 * One condition as a sentence fragment: a localized template with a
 * [VALUE_MARK] wherever a literal value goes, and the values in order.
 */
@Composable
private fun conditionPhrase(c: RuleCondition, accounts: List<Account>): Phrase {
    // This connector joins the several values of a HAS_ANY condition.
    val or = " " + stringResource(Res.string.pf4_s_or) + " "
    // HEADER uses the header name stored on the condition, or an empty string if there is none.
    // Boolean, size and age fields get an empty string, since their branches below never use it.
    val field = when (c.field) {
        RuleField.FROM -> stringResource(Res.string.pf4_sf_from)
        RuleField.TO -> stringResource(Res.string.pf4_sf_to)
        RuleField.CC -> stringResource(Res.string.pf4_sf_cc)
        RuleField.ANY_RECIPIENT -> stringResource(Res.string.pf4_sf_any)
        RuleField.SUBJECT -> stringResource(Res.string.pf4_sf_subject)
        RuleField.BODY -> stringResource(Res.string.pf4_sf_body)
        RuleField.ACCOUNT -> stringResource(Res.string.pf4_sf_account)
        RuleField.FOLDER -> stringResource(Res.string.pf4_sf_folder)
        RuleField.HEADER -> c.header ?: ""
        RuleField.LIST_ID -> "List-Id"
        RuleField.PRIORITY -> stringResource(Res.string.pf4_sf_priority)
        else -> ""
    }
    return when (c.field) {
        // presence/negation: predicate with the subject left implied
        RuleField.SENDER_KNOWN -> Phrase(stringResource(if (c.op == RuleOp.NO) Res.string.pf4_s_not_known else Res.string.pf4_s_known), emptyList())
        RuleField.FROM_ME -> Phrase(stringResource(if (c.op == RuleOp.NO) Res.string.pf4_s_not_me else Res.string.pf4_s_me), emptyList())
        RuleField.HAS_ATTACHMENT -> Phrase(stringResource(if (c.op == RuleOp.NO) Res.string.pf4_s_no_attach else Res.string.pf4_s_attach), emptyList())
        RuleField.BULK -> Phrase(stringResource(if (c.op == RuleOp.NO) Res.string.pf4_s_not_bulk else Res.string.pf4_s_bulk), emptyList())
        // The value is read as a byte count, so text that does not parse becomes 0 and is shown as
        // "1 KB".
        RuleField.SIZE -> Phrase(stringResource(if (c.op == RuleOp.LESS) Res.string.pf4_s_size_under else Res.string.pf4_s_size_over,
            VALUE_MARK.toString()), listOf(sizeText(c.value.toLongOrNull() ?: 0L)))
        RuleField.AGE_DAYS -> {
            val n = c.value.toIntOrNull() ?: 0
            // The plural form is chosen by n and n is formatted into it. The first copy of n's
            // digits is then replaced by the mark so the number shows bold. For example, n = 30
            // turns "older than 30 days" into a template with a mark and the values ["30"].
            Phrase(pluralStringResource(if (c.op == RuleOp.LESS) Res.plurals.pf4_s_newer else Res.plurals.pf4_s_older, n, n)
                .replaceFirst(n.toString(), VALUE_MARK.toString()), listOf(n.toString()))
        }
        else -> {
            // HAS_ANY is worded as "contains", and its several values are joined with "or" below.
            val op = if (c.op == RuleOp.HAS_ANY) RuleOp.CONTAINS else c.op
            // Address fields only change the wording of CONTAINS.
            val addr = kindOf(c.field) == FieldKind.ADDRESS
            val res = when (op) {
                RuleOp.CONTAINS -> if (addr) Res.string.pf4_so_addr_contains else Res.string.pf4_so_contains
                RuleOp.NOT_CONTAINS -> Res.string.pf4_so_not_contains
                RuleOp.IS -> Res.string.pf4_so_is
                RuleOp.IS_NOT -> Res.string.pf4_so_is_not
                RuleOp.STARTS_WITH -> Res.string.pf4_so_starts
                RuleOp.ENDS_WITH -> Res.string.pf4_so_ends
                RuleOp.MATCHES -> Res.string.pf4_so_matches
                else -> Res.string.pf4_so_contains
            }
            val values = when {
                // HAS_ANY falls back to the single value when the list is empty, and blank entries
                // are dropped.
                c.op == RuleOp.HAS_ANY ->
                    (c.values.ifEmpty { listOf(c.value) }).filter { it.isNotBlank() }
                // Priority is localized through priorityLabel, so an unknown value reads as
                // normal.
                c.field == RuleField.PRIORITY -> listOf(stringResource(priorityLabel(c.value)))
                c.field == RuleField.ACCOUNT ->
                    listOf(accounts.firstOrNull { it.email.equals(c.value, ignoreCase = true) }?.displayName ?: c.value)
                else -> listOf(c.value)
            }
            // The template is formatted with the field name and a single mark.
            val tmpl = stringResource(res, field, VALUE_MARK.toString())
            // The single mark expands to one mark per value: [a, b, c] becomes "M or M or M". With
            // no values, the mark becomes empty text.
            Phrase(tmpl.replace(VALUE_MARK.toString(), values.joinToString(or) { VALUE_MARK.toString() }), values)
        }
    }
}

/**
 * Maps each action type to a Phrase. MOVE and COPY carry the resolved folder name and CATEGORY
 * carries its value, with null as empty. Every other type has no values.
 */
@Composable
private fun actionPhrase(a: RuleAction, accounts: List<Account>, folders: List<Folder>): Phrase = when (a.type) {
    RuleActionType.MOVE -> Phrase(stringResource(Res.string.pf4_sa_move, VALUE_MARK.toString()), listOf(actionFolderName(a, accounts, folders)))
    RuleActionType.COPY -> Phrase(stringResource(Res.string.pf4_sa_copy, VALUE_MARK.toString()), listOf(actionFolderName(a, accounts, folders)))
    RuleActionType.ARCHIVE -> Phrase(stringResource(Res.string.pf4_sa_archive), emptyList())
    RuleActionType.DELETE -> Phrase(stringResource(Res.string.pf4_sa_delete), emptyList())
    RuleActionType.MARK_READ -> Phrase(stringResource(Res.string.pf4_sa_read), emptyList())
    RuleActionType.FLAG -> Phrase(stringResource(Res.string.pf4_sa_flag), emptyList())
    RuleActionType.CATEGORY -> Phrase(stringResource(Res.string.pf4_sa_category, VALUE_MARK.toString()), listOf(a.value.orEmpty()))
    RuleActionType.FOCUSED -> Phrase(stringResource(Res.string.pf4_sa_focused), emptyList())
    RuleActionType.OTHER -> Phrase(stringResource(Res.string.pf4_sa_other), emptyList())
    // The snooze period is formatted into the template as ordinary text, so unlike other values it
    // is not bold. Unknown codes read as one day.
    RuleActionType.SNOOZE -> Phrase(stringResource(Res.string.pf4_sa_snooze, stringResource(when (a.value) {
        "2d" -> Res.string.pf4_s_snooze_2d
        "4h" -> Res.string.pf4_s_snooze_4h
        "7d" -> Res.string.pf4_s_snooze_7d
        else -> Res.string.pf4_s_snooze_1d
    })), emptyList())
    RuleActionType.NO_NOTIFY -> Phrase(stringResource(Res.string.pf4_sa_no_notify), emptyList())
    RuleActionType.NOTIFY_ALWAYS -> Phrase(stringResource(Res.string.pf4_sa_notify), emptyList())
}
