package com.zaldera.mail.ui.settings

import java.io.File

/** Write the QR text to [qrOut]. Best-effort: a write failure is swallowed. */
internal fun writeQrFile(qrOut: String, waiting: SendToPhoneState.Phase.Waiting) {
    // An unwritable path leaves no file and the caller sees no error.
    runCatching { File(qrOut).writeText(waiting.qr) }
}
