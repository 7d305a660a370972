package com.zaldera.mail.core.send

import java.io.File
import kotlinx.serialization.json.Json

/**
 * Persistencia del BORRADOR: UN fichero JSON POR BORRADOR (`{id}.json`) dentro de [dir], de esta manera
 * no se sobre-escriben entre sí. Los ficheros que no se pueden leer se ignoran al cargar.
 */
class DraftFiles(private val dir: File) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    /**
     * Missing directory gives an empty list; .json.tmp leftovers fail the suffix filter.
     */
    fun loadAll(): List<StoredDraft> =
        (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray()).mapNotNull { f ->
            try { json.decodeFromString(StoredDraft.serializer(), f.readText()) } catch (_: Exception) { null }
        }
    fun save(d: StoredDraft) {
        dir.mkdirs()
        val f = File(dir, "${safe(d.id)}.json")
        val tmp = File(dir, "${safe(d.id)}.json.tmp")
        tmp.writeText(json.encodeToString(StoredDraft.serializer(), d))
        // When renaming over the existing file fails, the old file is deleted and the rename
        // retried.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }      // casi atómico (mismo dir)
    }
    fun delete(id: String) {
        File(dir, "${safe(id)}.json").delete()
    }
    /**
     * Example: id "a/b" is stored as a_b.json.
     */
    private fun safe(id: String) = id.replace(Regex("[^A-Za-z0-9._-]"), "_")
}
