package com.zaldera.mail.ui.common

import kotlinx.coroutines.flow.StateFlow

/** Control de la actualización. */
interface UpdateController {
    /**
     * The action methods return nothing; their effects are seen only in this flow.
     */
    val state: StateFlow<UpdateState>

    /**
     * Any result of the check is seen through state.
     */
    fun checkNow()

    /** Relanza la app para actualizar. */
    fun restartToUpdate()

    /** Abre la página de descargas. */
    fun openDownload()

    /** El usuario descarta el aviso. */
    fun dismiss()

    /** Qué forma de actualizar tiene este build. */
    val mode: UpdateMode

    /** Versión descartada por el usuario. */
    val dismissedVersion: StateFlow<String?>
}
