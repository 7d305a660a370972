package com.zaldera.mail.core.sync

import com.zaldera.mail.core.api.MessageRecord

/**
 * Cabecera mapeada:
 * - [record]: registro del mensaje.
 * - [classifierHeaders]: cabeceras destinadas al clasificador.
 */
class MappedHeader(
    val record: MessageRecord,
    val classifierHeaders: Map<String, String>,
)
