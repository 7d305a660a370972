package com.zaldera.mail.ui.common

import java.nio.file.Path

/**
 * Describes one picker dialog, and both the in-app host and the native picker accept it.
 */
data class FileRequest(
    val mode: Mode,
    val title: String,
    /** For Save mode: suggested file name. */
    val suggestedName: String? = null,
    /** Directory to open in. */
    val initialDir: Path? = null,
    /** Restrict the listing to image files. */
    val imagesOnly: Boolean = false,
) {
    enum class Mode { OpenFiles, Save, Folder }
}
