package com.zaldera.mail.ui.common

import java.nio.file.Path
import java.time.Instant

/** Un archivo o carpeta de la lista. modified es null si no se conoce. */
internal data class Entry(val path: Path, val name: String, val dir: Boolean, val size: Long, val modified: Instant?)
