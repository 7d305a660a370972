package com.zaldera.mail.core.pro

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * JSON persistence through a temporary file that is renamed over the target. [T] must be `@Serializable`.
 * Unknown keys are ignored so older data survives schema growth; unreadable data loads as [empty].
 */
class JsonFile<T>(private val file: File, private val serializer: KSerializer<T>, private val empty: () -> T) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * A missing file, bad JSON or a mismatched shape all load as empty() instead of throwing.
     */
    fun load(): T = runCatching { json.decodeFromString(serializer, file.readText()) }.getOrElse { empty() }

    @Synchronized
    fun save(value: T) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(json.encodeToString(serializer, value))
        // renameTo may refuse to replace an existing file, so the target is deleted and the rename
        // retried.
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
    }
}
