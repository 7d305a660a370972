package com.zaldera.mail.desktop

import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.Settings
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.*
import kotlinx.serialization.json.Json

/**
 * Ajustes persistidos como un JSON legible en disco y expuestos en vivo por el
 * flow [values].
 *
 * @param overrides se aplica una sola vez al arrancar, sobre lo leido del
 * disco.
 *
 * @param writeDelayMs margen entre el cambio en memoria y la escritura: los
 * cambios que llegan dentro de este lapso quedan absorbidos en una sola
 * escritura.
 */
class JsonSettings(
    private val file: Path,
    overrides: (AppSettings) -> AppSettings = { it },
    writeDelayMs: Long = 300,
) : Settings, AutoCloseable {

    companion object {
        // ignoreUnknownKeys tolera claves que esta version no conoce; con
        // encodeDefaults en false solo se guardan los campos que difieren del
        // valor por defecto.
        val JSON = Json {
            ignoreUnknownKeys = true
            encodeDefaults = false
            prettyPrint = true
            coerceInputValues = true
            // valor que ya no encaja (p.ej. un enum retirado) → cae al
            // predeterminado antes que descartar el archivo entero
        }
    }

    // SupervisorJob keeps one failed child from cancelling the scope, and the IO dispatcher runs
    // the blocking file writes.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // The file is read on the constructor's thread, so a corrupt file is already moved aside
    // before the writer starts collecting.
    private val state = MutableStateFlow(overrides(read()))
    override val values: StateFlow<AppSettings> = state.asStateFlow()

    /**
     * Escribe cada estado nuevo tras el debounce, salvo el inicial, y solo si
     * hubo algun [update].
     */
    private val writer = state.drop(1)
        .debounce(writeDelayMs)
        .onEach { if (dirty) write(it) }
        .launchIn(scope)

    /**
     * Se marca en el primer [update]; sin el, lo que solo cambiaron los
     * overrides no se escribe a disco.
     */
    @Volatile
    private var dirty = false

    /** Ultimo valor escrito en disco; evita reescribir lo mismo. */
    @Volatile
    private var lastWritten: AppSettings? = null

    // MutableStateFlow.update may call transform more than once under contention, so transform
    // must be free of side effects.
    override suspend fun update(transform: (AppSettings) -> AppSettings) {
        // el marcador sube antes de mutar, para que el colector vea el cambio
        dirty = true
        state.update(transform)
    }

    private fun read(): AppSettings {
        // A missing file is a normal first run: defaults are used and nothing is logged.
        if (!Files.exists(file)) return AppSettings()
        return try {
            JSON.decodeFromString(AppSettings.serializer(), Files.readString(file))
        } catch (e: Exception) {
            System.err.println("1B Mail: ajustes ilegibles (${e.javaClass.simpleName}); se apartan y se usan los de por defecto")
            // se conserva copia para no perder el contenido
            // si la siguiente escritura sobrescribe el archivo
            runCatching { Files.move(file, file.resolveSibling("${file.fileName}.bad"), StandardCopyOption.REPLACE_EXISTING) }
            AppSettings()
        }
    }

    // The debounced collector on the IO thread and flush on the caller's thread can both call
    // write; the lock keeps them from sharing the temp file.
    @Synchronized
    private fun write(value: AppSettings) {
        // A failed write leaves lastWritten unchanged, so the same value is retried on the next
        // write.
        if (value == lastWritten) return
        try {
            Files.createDirectories(file.parent)
            // atómica: se escribe a un temporal y se mueve encima del archivo
            val tmp = file.resolveSibling("${file.fileName}.tmp")
            Files.writeString(tmp, JSON.encodeToString(AppSettings.serializer(), value))
            // On a filesystem without atomic moves this throws; it is logged below and the old
            // file stays intact.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            // se anota solo tras mover con éxito
            lastWritten = value
        } catch (e: Exception) {
            System.err.println("1B Mail: no se pudieron guardar los ajustes: ${e.message}")
        }
    }

    /**
     * Deja escrito en disco el último estado pendiente. Llamar ANTES de salir:
     * con el debounce, un cambio reciente aún no habría llegado a disco.
     */
    fun flush() {
        // After this, later updates stay in memory only. cancel does not wait for a running write;
        // the lock on write orders the two.
        writer.cancel()
        if (dirty) write(state.value)
    }

    override fun close() {
        flush()
    }
}
