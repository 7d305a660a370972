/*
 * Fetches one attachment's file, lets the user pick a save target under the name from
 * SystemActions.safeName, and toasts the chosen path.
 */
package com.zaldera.mail.ui.reader

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Attachment
import com.zaldera.mail.ui.common.PickerParent
import com.zaldera.mail.ui.resources.rd_saved_to
import com.zaldera.mail.ui.resources.Res

import org.jetbrains.compose.resources.getString

internal suspend fun saveAttachmentAs(
    a: Attachment,
    picker: PickerParent,
    services: MailServices,
    callbacks: MessageCardCallbacks,
) {
    val f = file(services, callbacks, a) ?: return
    val name = SystemActions.safeName(a.fileName)
    // A null result from saveAs ends the call without any toast.
    val target = SystemActions.saveAs(f, name, picker) ?: return
    callbacks.toast(getString(Res.string.rd_saved_to, target.toString()))
}
