package com.zaldera.mail.ui.common

import java.nio.file.Files
import java.nio.file.Path

/**
 * Selector de archivos: el nativo si está conectado; si no, el propio de la app.
 */
object FilePickers {
    @Volatile
    var native: NativeFilePicker? = null

    /** Última carpeta usada; sirve de carpeta inicial cuando la petición no trae una. */
    @Volatile
    var lastDir: Path? = null

    /**
     * Intenta el selector nativo; si no está o falla, usa el propio de [parent].
     * Devuelve null si se cancela, no hay selector o no se eligió nada.
     */
    suspend fun pick(request: FileRequest, parent: PickerParent?): List<Path>? {
        // An explicit initialDir in the request wins over lastDir.
        val req = if (request.initialDir == null) request.copy(initialDir = lastDir) else request
        // A failing or unset native picker falls through to Unavailable, which tries the app's own
        // picker.
        val result = runCatching { native?.pick(req, parent?.window) }
            .onFailure { System.err.println("1B Mail: selector nativo fall\u00f3 (${it.javaClass.simpleName}); se usa el propio") }
            .getOrNull() ?: PickResult.Unavailable
        val paths = when (result) {
            is PickResult.Picked -> result.paths
            PickResult.Cancelled -> null
            // No parent or no host means no picker, so null.
            PickResult.Unavailable -> parent?.host?.pick(req) ?: return null
        }
        // A chosen file remembers its folder; a chosen folder remembers itself.
        paths?.firstOrNull()?.let { p ->
            lastDir = if (request.mode == FileRequest.Mode.Folder || Files.isDirectory(p)) p else p.parent
        }
        return paths?.takeIf { it.isNotEmpty() }
    }
}
