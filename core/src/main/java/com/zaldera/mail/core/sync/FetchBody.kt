package com.zaldera.mail.core.sync

import com.fsck.k9.mail.store.imap.ImapSession
import com.fsck.k9.mail.store.imap.MimePartInfo
import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.MessageBody
import com.zaldera.mail.core.model.MessageSummary

/**
 * El cuerpo completo del mensaje. Traemos la estructura MIME para ubicar las piezas de cuerpo (vía
 * [MessageMapping.bodyParts]); en una sola petición traemos la cabecera y las partes text/html y text/plain,
 * las mapeamos a un [MessageBody] y lo guardamos.
 */
internal suspend fun ImapMailSync.AccountSyncer.fetchBody(summary: MessageSummary, folder: Folder): MessageBody = guarded {
    // Throws if the summary has no uid.
    val uid = summary.uid!!
    val fetched = connections.work { s ->
        selectForRead(s, folder)
        fetchBodyParts(uid, s)
    } ?: throw MailException(
        MailError.NotFound(id, "el mensaje ya no está en el servidor"),
    )
    val (structure, headerBytes, sections) = fetched
    val body = MessageMapping.body(summary.id, structure, headerBytes, sections)
    saveBody(summary, body)
    body
}

/**
 * Estructura MIME, bloque de cabecera y secciones de cuerpo del mensaje; `null` si el mensaje ya no existe.
 */
private fun fetchBodyParts(
    uid: Long,
    s: ImapSession,
): Triple<MimePartInfo, ByteArray?, Map<String, ByteArray>>? {
    val structure = s.fetchStructure(uid) ?: return null
    val (html, plain) = MessageMapping.bodyParts(structure)
    val ids = html + plain
    // HEADER is requested together with the html and plain part ids, so one fetch returns
    // everything, keyed by those names.
    val ops = listOf("HEADER") + ids.map { it.partId }
    val sections = s.fetchSections(uid, ops)
    // The header entry may be absent, giving null bytes; the full map, HEADER included, is passed
    // on.
    return Triple(structure, sections["HEADER"], sections)
}
