/*
 * Saves an attachment to a location the user picks: it gets a source path for the attachment,
 * proposes a name from SystemActions.safeName, runs the save-as dialog and then toasts the path
 * that was returned.
 */
package com.zaldera.mail.ui.reader

import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Attachment
import com.zaldera.mail.ui.common.PickerParent
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.rd_saved_to
import java.nio.file.Path
import org.jetbrains.compose.resources.getString

/** Lets the user save [attachment] through a save-as dialog, then toasts where it went. */
internal suspend fun saveAttachment(
    attachment: Attachment,
    picker: PickerParent,
    services: MailServices,
    callbacks: MessageCardCallbacks,
) {
    // A null source ends the call early, with no dialog and no toast.
    val source: Path = file(services, callbacks, attachment) ?: return
    val target = SystemActions.safeName(attachment.fileName)
    // A null from saveAs also returns early, so the toast follows only a save that produced a
    // path.
    val result: Path = SystemActions.saveAs(source, target, picker) ?: return
    callbacks.toast(getString(Res.string.rd_saved_to, result.toString()))
}
