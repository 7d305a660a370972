/*
 * Copies each obtainable attachment into one user-chosen directory, then toasts how many were
 * copied.
 */
package com.zaldera.mail.ui.reader

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Attachment
import com.zaldera.mail.ui.common.PickerParent
import com.zaldera.mail.ui.resources.rd_saved_all
import com.zaldera.mail.ui.resources.Res

import org.jetbrains.compose.resources.getPluralString

internal suspend fun saveAllAttachments(
    atts: List<Attachment>,
    picker: PickerParent,
    services: MailServices,
    callbacks: MessageCardCallbacks,
) {
    // Returning on a null choice means no attachment file is fetched or copied.
    val dir = SystemActions.chooseDirectory(picker) ?: return
    var count = 0
    for (a in atts) {
        // Attachments whose file cannot be obtained are skipped and not counted.
        val src = file(services, callbacks, a) ?: continue
        SystemActions.copyInto(dir, src, SystemActions.safeName(a.fileName))
        count++
    }
    // count both picks the plural form and fills a format argument, so 2 of 3 copied shows 2.
    callbacks.toast(getPluralString(Res.plurals.rd_saved_all, count, count, dir.toString()))
}
