package com.zaldera.mail.ui.common

/**
 * The defaults describe a ready wake-up with no detail and an unknown next run.
 */
data class SendLaterStatus(
    /** El despertador está puesto. */
    val ready: Boolean = true,
    /** Por qué no, o null. */
    val detail: String? = null,
    /** Próxima ejecución, o null si no se conoce. */
    val nextRun: Long? = null,
)
