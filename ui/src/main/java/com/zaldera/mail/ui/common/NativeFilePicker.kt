package com.zaldera.mail.ui.common

import java.awt.Window

/**
 * Picks files/folders through the **system's own** file dialog.
 */
interface NativeFilePicker {
    /**
     * The result keeps a user cancel apart from the dialog being unavailable.
     */
    suspend fun pick(request: FileRequest, parent: Window?): PickResult
}
