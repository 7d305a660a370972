package com.zaldera.mail.ui.reader

import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Attachment
import java.nio.file.Path
import kotlinx.coroutines.CancellationException

/** What a message card in the conversation asks of the pane around it. */
class MessageCardCallbacks(
    /** Shows a short notice. */
    val toast: (String) -> Unit,
)

/**
 * The local file of [a], fetched from the server when it isn't stored yet. A failure is told
 * through [callbacks] and gives null.
 */
internal suspend fun file(services: MailServices, callbacks: MessageCardCallbacks, a: Attachment): Path? =
    try {
        services.sync.loadAttachment(a.id)
    } catch (e: CancellationException) {
        throw e
    } catch (e: MailException) {
        callbacks.toast(e.error.toString())
        null
    } catch (e: Exception) {
        callbacks.toast(e.message ?: e.javaClass.simpleName)
        null
    }
