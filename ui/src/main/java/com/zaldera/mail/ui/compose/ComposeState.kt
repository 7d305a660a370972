package com.zaldera.mail.ui.compose

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mohamedrejeb.richeditor.model.RichTextState
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.Draft
import com.zaldera.mail.core.api.DraftAttachment
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.SanitizeOptions
import com.zaldera.mail.core.api.SanitizedHtml
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.core.model.Identity
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

/**
 * Holds the mutable compose state around an immutable [Draft]. UI writes into these compose state
 * holders; [current] assembles them back into a [Draft] for saving or sending.
 *
 * The body is edited as rich text in [editor] (an HTML WYSIWYG). A signature — kept as a separate
 * `<div class="sig">` in the draft model — is split out of the body on open so it isn't an editable
 * part of the text, and is re-appended on save. The quoted reply stays a non-editable part of the
 * model, carried over unchanged on save.
 */
@Stable
class ComposeState(
  private val services: MailServices,
  initial: Draft,
  private val scope: CoroutineScope,
) {
  var draft: Draft = initial
    private set

  val mode: ComposeMode
    get() = draft.mode

  val to = mutableStateListOf<Address>().apply { addAll(initial.to) }
  val cc = mutableStateListOf<Address>().apply { addAll(initial.cc) }
  val bcc = mutableStateListOf<Address>().apply { addAll(initial.bcc) }
  /**
   * The Cc and Bcc fields start shown only when the draft already has such recipients.
   */
  var showCc by mutableStateOf(initial.cc.isNotEmpty())
  var showBcc by mutableStateOf(initial.bcc.isNotEmpty())

  var subject by mutableStateOf(initial.subject)
  var identityId by mutableStateOf(initial.identityId)
  var accountId by mutableStateOf(initial.accountId)
  val attachments = mutableStateListOf<DraftAttachment>().apply { addAll(initial.attachments) }
  var plainTextOnly by mutableStateOf(initial.plainTextOnly)
  var quoteOpen by mutableStateOf(false)
  val quotedHtml: String? = initial.quotedHtml

  /** The signature block (inner html of `.sig`, prefix `--` stripped), or null when none. */
  var signatureHtml: String? by mutableStateOf(null)

  /** The compose body editor. Its html is the draft body with the signature split out. */
  val editor = RichTextState()

  var savedAt: Instant? by mutableStateOf(initial.savedAt)
    private set
  var saving by mutableStateOf(false)
    private set

  private var lastSavedSnapshot: String = ""
  private var autosave: Job? = null

  /** Template-backed send: what fills the draft's template variables. Null for ordinary mail. */
  var templateFill: TemplateFill? by mutableStateOf(null)

  /** Whether the template picker is shown. */
  var templatePicker by mutableStateOf(false)

  init {
    val (body, sig) = splitSignature(initial.bodyHtml)
    signatureHtml = sig
    val h = spaceParagraphs(body)
    // A blank body still gets one empty paragraph for the editor to hold.
    editor.setHtml(h.ifBlank { "<p></p>" })
    // Taken after setHtml, so the editor's own rewriting of the loaded body is not counted as a
    // user change.
    lastSavedSnapshot = snapshotKey()
  }

  fun account(): Account? = services.accounts.account(accountId)

  fun identity(): Identity? =
    account()?.identities?.firstOrNull { it.id == identityId } ?: account()?.defaultIdentity

  fun identities(): List<Pair<Account, Identity>> =
    services.accounts.accounts.value.flatMap { a -> a.identities.map { a to it } }

  /** Switch the From identity; take the new identity's signature unless the current one was edited. */
  fun selectIdentity(account: Account, identity: Identity) {
    val oldSig = identity()?.signatureHtml
    accountId = account.id
    identityId = identity.id
    // Adopts the new identity's signature, possibly null, unless the current one differs from the
    // old identity's signature.
    if (signatureHtml == null || signatureHtml == oldSig) signatureHtml = identity.signatureHtml
    changed()
  }

  /**
   * True when a recipient is outside the sending identity's own domain. Always false when the
   * identity has no email or uses a free mail domain.
   */
  fun isExternal(a: Address): Boolean {
    val own =
      identity()?.email?.substringAfter('@')?.lowercase(Locale.ROOT) ?: return false
    if (own in FREE_MAIL) return false
    // substringAfter returns the whole string when there is no '@'. Domains compare
    // case-insensitively.
    return a.email.substringAfter('@').lowercase(Locale.ROOT) != own
  }

  fun addAttachment(path: Path) {
    val name = path.fileName.toString()
    // A path that is already attached is ignored without triggering an autosave.
    if (attachments.any { it.path == path }) return
    // Size falls back to 0 and type to application/octet-stream when the file can't be probed.
    val size = runCatching { Files.size(path) }.getOrDefault(0L)
    val mime = runCatching { Files.probeContentType(path) }.getOrNull() ?: "application/octet-stream"
    attachments += DraftAttachment(name, mime, size, path)
    changed()
  }

  fun removeAttachment(a: DraftAttachment) {
    attachments.remove(a)
    changed()
  }

  /** Called on any field change: debounce an autosave. */
  fun changed() {
    // Each change cancels the pending save, so a save runs 1.5 s after the last change.
    autosave?.cancel()
    autosave = scope.launch {
      delay(1500)
      saveNow()
    }
  }

  /** Persist the current state if it changed since the last save. Returns the persisted draft. */
  suspend fun saveNow(): Draft {
    val snap = snapshotKey()
    // Skip only when nothing changed and the draft already has an id, so a draft that was never
    // stored is saved at least once even if untouched.
    if (snap == lastSavedSnapshot && draft.id != null) return draft
    saving = true
    return try {
      val saved = services.sender.saveDraft(current())
      draft = saved
      savedAt = saved.savedAt
      // Uses the snapshot taken before the suspending save, so edits made while it ran differ from
      // it and are saved next time. It is not updated when saveDraft throws, so the same state is
      // retried.
      lastSavedSnapshot = snap
      saved
    } finally {
      saving = false
    }
  }

  fun cancelAutosave() {
    autosave?.cancel()
  }

  /** Assemble the current state into a [Draft], re-attaching the signature. */
  fun current(): Draft {
    val body = TemplateMarks.strip(editor.toHtml())
    val bodyHtml =
      signatureHtml?.let { "$body<div class=\"sig\">--<br>$it</div>" } ?: body
    return draft.copy(
      accountId = accountId,
      identityId = identityId,
      to = to.toList(),
      cc = cc.toList(),
      bcc = bcc.toList(),
      subject = subject,
      bodyHtml = bodyHtml,
      plainTextOnly = plainTextOnly,
      attachments = attachments.toList(),
    )
  }

  private fun snapshotKey(): String =
    listOf(
        accountId,
        identityId,
        to.joinToString(),
        cc.joinToString(),
        bcc.joinToString(),
        subject,
        editor.toHtml(),
        signatureHtml.orEmpty(),
        plainTextOnly,
        attachments.joinToString { it.fileName },
      )
      .joinToString("\u0001")

  /** Why the draft can't be sent yet. */
  sealed interface Problem {
    data object NoRecipients : Problem

    data class BadAddress(val address: String) : Problem
  }

  fun validate(): Problem? {
    // A missing recipient is reported before any bad address. Otherwise the first invalid one is
    // reported, checking to, then cc, then bcc.
    if (to.isEmpty() && cc.isEmpty() && bcc.isEmpty()) return Problem.NoRecipients
    (to + cc + bcc).firstOrNull { !isValidEmail(it.email) }?.let { return Problem.BadAddress(it.email) }
    return null
  }

  /** Sanitise the original HTML quote, or null when there is none. */
  suspend fun sanitizedQuote(): SanitizedHtml? =
    quotedHtml?.let { withContext(Dispatchers.Default) { services.html.sanitize(it, SanitizeOptions()) } }

  /**
   * Separate adjacent non-blank body paragraphs with an empty `<p></p>`, so each gap shows as one
   * blank line. Idempotent. Returns the input unchanged when it has no `<p`.
   */
  internal fun spaceParagraphs(html: String): String {
    if (!html.contains("<p", true)) return html
    val doc = Jsoup.parse(html)
    doc.outputSettings().prettyPrint(false)
    // Iterates over a copy, so the empty paragraphs inserted by `after` are not visited. Once
    // inserted, the blank paragraph separates the pair, so a second pass adds nothing.
    doc.body().children().toList().forEach { p ->
      val next = p.nextElementSibling() ?: return@forEach
      if (p.normalName() == "p" && next.normalName() == "p" &&
          p.text().isNotBlank() && next.text().isNotBlank()) p.after("<p></p>")
    }
    return doc.body().html()
  }

  data class Parsed(val addresses: List<Address>, val rest: String)

  companion object {
    private val EMAIL = Regex("^[^\\s@<>(),;:\"]+@[^\\s@<>(),;:\"]+\\.[^\\s@<>(),;:\"]{2,}$")

    // Free/consumer mail domains: when the sending identity uses one of these, no recipient is
    // treated as external.
    private val FREE_MAIL =
      setOf(
        "gmail.com",
        "googlemail.com",
        "outlook.com",
        "hotmail.com",
        "live.com",
        "yahoo.com",
        "yahoo.es",
        "icloud.com",
        "me.com",
        "gmx.com",
        "gmx.de",
        "proton.me",
        "protonmail.com",
      )

    fun isValidEmail(s: String): Boolean = EMAIL.matches(s.trim())

    /** Split a recipient line into valid addresses (kept as chips) and the unparsed remainder. */
    fun parseRecipients(text: String): Parsed {
      val out = mutableListOf<Address>()
      val rest = mutableListOf<String>()
      splitAddresses(text).forEach { raw ->
        val s = raw.trim().trim(',', ';').trim()
        if (s.isEmpty()) return@forEach
        val m = Regex("^\"?([^\"<]*?)\"?\\s*<([^>]+)>$").find(s)
        val (name, email) =
          if (m != null) m.groupValues[1].trim().ifEmpty { null } to m.groupValues[2].trim()
          else null to s
        if (isValidEmail(email)) out += Address(email, name) else rest += s
      }
      return Parsed(out, rest.joinToString(", "))
    }

    /** Split on commas/semicolons/newlines, except inside double quotes or angle brackets. */
    private fun splitAddresses(s: String): List<String> {
      val parts = mutableListOf<String>()
      val cur = StringBuilder()
      var quote = false
      var angle = false
      for (c in s) {
        when {
          // An unclosed quote or angle bracket stops all later splitting, leaving the rest as one
          // part.
          c == '"' -> {
            quote = !quote
            cur.append(c)
          }
          c == '<' -> {
            angle = true
            cur.append(c)
          }
          c == '>' -> {
            angle = false
            cur.append(c)
          }
          (c == ',' || c == ';' || c == '\n') && !quote && !angle -> {
            parts += cur.toString()
            cur.clear()
          }
          else -> cur.append(c)
        }
      }
      // The final segment is always added, even when empty. Empty parts are skipped by the caller.
      parts += cur.toString()
      return parts
    }

    /**
     * Split a signature block out of the body. Signatures are stored as `<div class="sig">…</div>`
     * and appended on save, so they aren't part of the editable body. Returns (body, signature).
     */
    fun splitSignature(html: String): Pair<String, String?> {
      // A cheap text check avoids parsing. If the text matches but no `div.sig` element exists,
      // the body is returned unchanged.
      if ("class=\"sig\"" !in html && "class='sig'" !in html) return html to null
      val doc = Jsoup.parse(html)
      doc.outputSettings().prettyPrint(false)
      // Only the last `div.sig` is split out. Earlier ones stay in the body.
      val sig = doc.select("div.sig").lastOrNull() ?: return html to null
      // Removes the leading "--<br>" that current() adds back, so open and save round-trip. For
      // example, `--<br>Regards` becomes `Regards`.
      val sigHtml = Regex("^\\s*--\\s*<br\\s*/?>\\s*").replace(sig.html(), "")
      sig.remove()
      // Drop trailing empty paragraphs (without images) left before the signature.
      while (true) {
        val last = doc.body().children().lastOrNull() ?: break
        // Paragraphs holding images are kept even when they have no text.
        if (last.normalName() == "p" && last.text().isBlank() && last.select("img").isEmpty()) {
          last.remove()
        } else break
      }
      return doc.body().html() to sigHtml
    }
  }
}
