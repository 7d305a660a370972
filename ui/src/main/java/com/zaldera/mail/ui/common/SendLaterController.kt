package com.zaldera.mail.ui.common

import kotlinx.coroutines.flow.StateFlow

/** Control del envío programado. */
interface SendLaterController {
    /**
     * repair() returns nothing; its outcome appears only in this flow.
     */
    val status: StateFlow<SendLaterStatus>

    /** Repara el despertador; el resultado se ve en [status]. */
    fun repair()

    /** Si puede despertar el equipo. */
    val wakeSupported: Boolean

    /**
     * Which SendLaterMethod this controller uses.
     */
    val method: SendLaterMethod
}
