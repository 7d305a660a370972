package com.zaldera.mail.core.send

import com.fsck.k9.mail.internet.MimeMessage

/** Mensaje MIME listo, con su Message-ID y los bytes para guardar una copia. */
class ComposedMessage(
    val message: MimeMessage,
    val messageId: String,
    val bytesForCopy: ByteArray,
)
