package com.zaldera.mail.ui.common

import androidx.compose.runtime.MutableState
import java.nio.file.Path

/** Reads the folder and returns the listing, or `null` when the directory can't be read. */
internal fun loadEntries(
    folder: Boolean,
    request: FileRequest,
    dir: MutableState<Path>,
): List<Entry>? =
    runCatching {
        // Any exception from listing, not only I/O errors, becomes null here.
        list(dir.value, folder, request.imagesOnly)
    }.getOrNull()
