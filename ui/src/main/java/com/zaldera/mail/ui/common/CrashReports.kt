package com.zaldera.mail.ui.common

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CrashReports {
    enum class Kind { Problem, WindowReloaded, Updated }

    data class Report(val id: Long, val kind: Kind, val details: String)

    private val ids = AtomicLong()
    private val state = MutableStateFlow<Report?>(null)
    val current: StateFlow<Report?> = state.asStateFlow()

    /** Acción para reiniciar la aplicación; null si no hay ninguna. */
    @Volatile
    var restart: (() -> Unit)? = null

    /** Carpeta de logs; null si no se conoce. */
    @Volatile
    var logDir: Path? = null

    /** [kind] manda sobre uno de menor rango; al mismo nivel, gana el último. */
    fun post(kind: Kind, details: String) {
        val report = Report(ids.incrementAndGet(), kind, details)
        while (true) {
            val now = state.value
            // Rank is the enum order, so Updated outranks WindowReloaded, which outranks Problem;
            // reordering Kind changes which report wins.
            if (now != null && now.kind.ordinal > kind.ordinal) return
            if (state.compareAndSet(now, report)) return
        }
    }

    fun dismiss(id: Long) {
        // Only the report with this id is cleared, so dismissing an old report never hides a newer
        // one.
        val now = state.value
        if (now?.id == id) state.compareAndSet(now, null)
    }
}
