package com.zaldera.mail.desktop.update

import java.nio.file.Path

/**
 * Callers must keep null apart from false: a dry run is neither success nor failure.
 */
fun interface UpdateApplier {
    /**
     * Aplica la actualización desde el instalador ([file]).
     * `true` = el relevo quedó lanzado. `false` = no se pudo.
     * `null` = ejercicio en seco (no se lanzó nada y el proceso debe seguir vivo).
     */
    fun apply(file: Path, from: String, to: String): Boolean?
}
