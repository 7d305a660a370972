package com.zaldera.mail.desktop

import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.Settings
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json

/**
 * Almacén de ajustes de escritorio en un JSON atómico en el directorio de datos.
 * Los cambios se persisten con un debounce (ver [update]).
 */
class JsonSettings(
    private val file: Path,
    overrides: (AppSettings) -> AppSettings = { it },
    writeDelayMs: Long = 300,
) : Settings, AutoCloseable {

    companion object {
        val JSON = Json {
            ignoreUnknownKeys = true
            // Only fields that differ from their defaults are written, so an unset field follows
            // whatever the default is on the next read.
            encodeDefaults = false
            prettyPrint = true
            // Un valor no reconocido (p. ej. un tema desconocido escrito a mano) cae al
            // valor por defecto en vez de rechazar el JSON entero.
            coerceInputValues = true
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // The overrides apply only in memory; they reach disk only after some update().
    private val state = MutableStateFlow(overrides(read()))
    override val values: StateFlow<AppSettings> = state.asStateFlow()

    // Último valor escrito en disco; [write] no toca disco si no cambió.
    @Volatile private var lastWritten: AppSettings? = null

    // Cierto solo cuando hubo un update(); así un JSON en disco no reconocido que
    // coincide con los defaults NO se sobreescribe solo por haberse leído.
    @Volatile private var dirty = false

    // Persistencia con trailing-debounce: una ráfaga de cambios escribe una sola vez, y
    // el último valor se persiste tras la pausa, o vía flush() al cerrar.
    private val writer = state
        .drop(1) // el valor inicial ya es el de disco (o los defaults) y no necesita escribir
        .debounce(writeDelayMs)
        .onEach { if (dirty) write(it) }
        .launchIn(scope)

    override suspend fun update(transform: (AppSettings) -> AppSettings) {
        // dirty is set before the state changes, so the debounced collector already sees it as
        // true when it receives the new value.
        dirty = true
        state.update(transform)
    }

    private fun read(): AppSettings {
        if (!Files.exists(file)) return AppSettings() // primera ejecución
        return try {
            JSON.decodeFromString(AppSettings.serializer(), Files.readString(file))
        } catch (e: Exception) {
            // El archivo ilegible se aparta como ".bad" para poder recuperarlo, y se
            // usan los ajustes por defecto.
            System.err.println(
                "1B Mail: ajustes ilegibles (${e.javaClass.simpleName}); " +
                    "se apartan y se usan los de por defecto",
            )
            // If the move fails, the unreadable file stays in place and the next save overwrites
            // it.
            runCatching {
                Files.move(
                    file,
                    file.resolveSibling("${file.fileName}.bad"),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
            AppSettings()
        }
    }

    // flush() runs on the caller's thread while the debounced write runs on IO; the lock
    // serializes them, and the lastWritten check turns the second one into a no-op.
    @Synchronized
    private fun write(value: AppSettings) {
        if (value == lastWritten) return
        try {
            Files.createDirectories(file.parent)
            val tmp = file.resolveSibling("${file.fileName}.tmp")
            Files.writeString(tmp, JSON.encodeToString(AppSettings.serializer(), value))
            // With ATOMIC_MOVE a reader sees either the old file or the new one, never a partial
            // one; if the filesystem cannot do it, the exception is logged below.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            lastWritten = value
        } catch (e: Exception) {
            // Persistencia best-effort: los ajustes se conservan en memoria y el siguiente
            // cambio reintentará el guardado, pero el fallo no debe quedar mudo.
            System.err.println("1B Mail: no se pudieron guardar los ajustes: ${e.message}")
        }
    }

    /** Persiste a disco el valor EN MEMORIA de forma inmediata si hubo cambios (y cancela el
     *  debounce). Para el cierre normal de la app; los ajustes siguen usables desde memoria.
     *  Idempotente, y el valor final mismo es el que se persiste, así que cancelar la ráfaga
     *  no pierde nada. */
    fun flush() {
        // The writer is not restarted, so after flush() later updates stay in memory only until
        // another flush() or close().
        writer.cancel()
        if (dirty) write(state.value)
    }

    /** Igual que [flush]; permite usar el store con `use {}`. */
    override fun close() = flush()
}
