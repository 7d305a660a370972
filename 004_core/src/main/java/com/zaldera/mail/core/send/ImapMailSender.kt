package com.zaldera.mail.core.send

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.LatePolicy
import com.zaldera.mail.core.api.MailSender
import com.zaldera.mail.core.api.MailStore
import com.zaldera.mail.core.api.MailStoreWriter
import com.zaldera.mail.core.api.MailSync
import com.zaldera.mail.core.api.OutboxItem
import com.zaldera.mail.core.api.ScheduleNotice
import com.zaldera.mail.core.model.DraftId
import com.zaldera.mail.core.pro.DeviceIdentity
import com.zaldera.mail.core.sync.CredentialSource
import com.zaldera.mail.core.sync.ImapGateway
import com.zaldera.mail.engine.DesktopEngine
import java.io.File
import java.time.Clock
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

/**
 * MailSender that keeps drafts as files in draftsDir and loads them on a background coroutine when
 * built, so state is empty until awaitLoaded returns.
 */
class ImapMailSender(
  private val accounts: AccountRepository,
  private val store: MailStore,
  private val writer: MailStoreWriter,
  private val sync: MailSync,
  private val gateway: ImapGateway,
  private val engine: DesktopEngine,
  private val credentials: CredentialSource,
  draftsDir: File,
  private val clock: Clock = Clock.systemUTC(),
  labels: QuoteLabels = QuoteLabels(),
  internal val serverDraftDelay: Duration = Duration.ofSeconds(5),
  internal val backoffInitial: Duration = Duration.ofSeconds(5),
  internal val backoffMax: Duration = Duration.ofMinutes(10),
  /** Live quote labels; when null, [labels] is used. */
  labelsProvider: (() -> QuoteLabels)? = null,
  /** This installation's identity. */
  private val device: DeviceIdentity = DeviceIdentity("local", "1B Mail"),
  /** Supplies the current late-send policy. */
  private val latePolicy: () -> Pair<LatePolicy, Duration> = { LatePolicy.ASK to Duration.ofHours(1) },
  /** Interval of the wall-clock tick. */
  private val wallClockTick: Duration = Duration.ofSeconds(20),
) : MailSender {

  // The provider is called on each use, so label changes reach later quotes without rebuilding the
  // sender.
  private val currentLabels: () -> QuoteLabels = labelsProvider ?: { labels }

  // SupervisorJob keeps one failed upload or send from cancelling the loader and every other job
  // in this scope.
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  internal val repo = DraftFiles(draftsDir)

  private val drafts = MutableStateFlow<Map<DraftId, StoredDraft>>(emptyMap())
  private val outboxFlow = MutableStateFlow<List<OutboxItem>>(emptyList())
  private val lock = Mutex()
  // Concurrent maps, because jobs on the Default dispatcher may touch them from several threads at
  // once.
  private val uploadJobs = ConcurrentHashMap<DraftId, Job>()
  private val sendJobs = ConcurrentHashMap<DraftId, Job>()

  private val loaded = CompletableDeferred<Unit>()
  suspend fun awaitLoaded() = loaded.await()

  override val outbox: StateFlow<List<OutboxItem>> = outboxFlow.asStateFlow()

  // Scheduled sends and conflict notices of this session.
  private val scheduledFlow = MutableStateFlow<List<LocalScheduled>>(emptyList())
  private val noticesFlow = MutableStateFlow<List<ScheduleNotice>>(emptyList())
  val scheduled: StateFlow<List<LocalScheduled>> = scheduledFlow.asStateFlow()
  val notices: StateFlow<List<ScheduleNotice>> = noticesFlow.asStateFlow()

  init {
    scope.launch {
      // File reads run on the IO dispatcher so they don't hold a Default thread.
      val loadedDrafts = withContext(Dispatchers.IO) { repo.loadAll() }
      drafts.value = loadedDrafts.associateBy { DraftId(it.id) }
      // Completing here, after drafts is filled but before sends resume, lets awaitLoaded callers
      // see every stored draft while outbox work may still be starting.
      loaded.complete(Unit)
      publishOutbox()
      // Resume sends from the persisted outbox state...
      loadedDrafts.filter { it.outbox != null }.forEach { startSending(DraftId(it.id)) }
      // ...and re-upload dirty drafts that are not queued, or only queued
      // for a scheduled send.
      loadedDrafts
        .filter { it.outbox?.scheduled != false && it.serverDirty }
        .forEach { scheduleUpload(DraftId(it.id)) }
    }
  }

  // An unknown id leaves the list unchanged.
  fun dismissNotice(id: String) = noticesFlow.update { list -> list.filter { it.id != id } }

  private fun notice(n: ScheduleNotice) {
    // A notice with the same id is replaced and moved to the end, so a list never holds two
    // notices with one id.
    noticesFlow.update { list -> list.filter { it.id != n.id } + n }
  }

  // Per-draft mutex that serializes work on the same server draft.
  private val uploadLocks = ConcurrentHashMap<DraftId, Mutex>()

  private val sentRecently = ConcurrentHashMap<DraftId, OutboxItem>()

  companion object {
    const val SEND_AT = "X-1B-Send-At"
    const val SEND_BY = "X-1B-Send-By"
    // The backslash keeps the dollar sign literal instead of starting a string template.
    internal const val SCHEDULED_KEYWORD = "\$1BScheduled"

    /** Upper bound of the undo window. */
    private val UNDO_WINDOW_MAX = Duration.ofSeconds(60)

    private val LATE_NOTICE = Duration.ofMinutes(2)

    // Simple address check; also accepts @localhost and *.test domains.
    private val EMAIL =
      Regex("^[^\\s@<>\",;]+@[^\\s@<>\",;]+\\.[^\\s@<>\",;]+$|^[^\\s@<>\",;]+@localhost$|^[^\\s@<>\",;]+@[^\\s@<>\",;.]+\\.test$")

    private val REPLY_PREFIXES = listOf("re:", "aw:", "sv:", "vs:", "antw:", "odp:", "res:", "rif:", "ynt:", "答复:", "回复:")
    private val FORWARD_PREFIXES = listOf("fwd:", "fw:", "rv:", "wg:", "tr:", "enc:", "i:", "doorst:")
  }
}
