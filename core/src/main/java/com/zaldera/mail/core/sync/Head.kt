package com.zaldera.mail.core.sync

import com.fsck.k9.mail.store.imap.FlagChange
import com.fsck.k9.mail.store.imap.MailboxInfo

/** Resultado de leer la cabecera de un buzón (metadatos + operaciones de estado). */
internal class Head(
    val info: MailboxInfo,
    val reset: Boolean,
    val allUids: List<Long> = emptyList(),
    val changes: List<FlagChange> = emptyList(),
    val vanished: Collection<Long> = emptyList(),
    val present: Set<Long>? = null,
    /** UIDs nuevos. */
    val newUids: List<Long> = emptyList(),
    /** true en la captura completa del barrido. */
    val sweep: Boolean = false,
)
