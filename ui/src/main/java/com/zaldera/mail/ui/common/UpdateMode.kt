package com.zaldera.mail.ui.common

/**
 * How this build updates, as given by UpdateController.mode.
 */
enum class UpdateMode {
    /** Instala y pide reiniciar. */
    INSTALL,

    /** Avisa con enlace de descarga. */
    NOTIFY,

    STORE,

    FLATPAK,
}
