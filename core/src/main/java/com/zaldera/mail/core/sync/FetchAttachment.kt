package com.zaldera.mail.core.sync

import com.zaldera.mail.core.api.MailError
import com.zaldera.mail.core.api.MailException
import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.MessageSummary
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Path
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.apache.james.mime4j.codec.QuotedPrintableInputStream

/**
 * Un adjunto como archivo real en `attachmentDir`. Traemos la estructura del mensaje para saber el encoding de
 * transferencia, volcamos los bytes crudos de la sección a disco y los decodificamos en streaming — sin
 * cargarlo entero en memoria — antes de dejarlo con su nombre original.
 *
 * Cada mensaje tiene su **propia carpeta** (`attachmentDir/<sha1(id)>/<partId>_<safeName>`). Al volcar el
 * adjunto, lo marca como descargado en el cuerpo ya guardado (idempotente: si el archivo existe, no re-descarga).
 */
internal suspend fun ImapMailSync.AccountSyncer.fetchAttachment(
    summary: MessageSummary,
    partId: String,
    folder: Folder,
): Path = guarded {
    val dir = File(attachmentDir, ImapMailSync.sha1(summary.id.value)).apply { mkdirs() }
    val msg = store.body(summary.id).first()
    // Falls back to part-<partId> when no stored body exists or it lists no attachment with this
    // partId.
    val name = msg?.attachments?.firstOrNull { it.partId == partId }?.fileName ?: "part-$partId"
    // The partId prefix keeps two attachments with the same file name apart inside one message
    // folder.
    val attachmentFile = File(dir, "${partId}_${ImapMailSync.safeName(name)}")
    if (attachmentFile.exists()) return@guarded attachmentFile.toPath() // ya bajado

    val rawFile = File(dir, ".$partId.raw")
    val tmpFile = File(dir, ".$partId.tmp")
    // Limpia restos de un intento anterior.
    withContext(io) {
        rawFile.delete()
        tmpFile.delete()
    }
    val encoding = connections.work { s ->
        selectForRead(s, folder)
        // A missing structure or part ends with null, which becomes NotFound below.
        val info = s.fetchStructure(summary.uid!!) ?: return@work null
        val part = info.walk()?.firstOrNull { it.partId == partId } ?: return@work null
        // Stream directo al FS para no reservar el cuerpo entero en RAM.
        FileOutputStream(rawFile).buffered().use { out ->
            if (!s.fetchSectionTo(summary.uid!!, partId, out)) return@work null
        }
        part.encoding
    } ?: throw MailException(MailError.NotFound(id, "adjunto"))
    // Decodifica en `.tmp` y solo al terminar lo renombra al nombre final.
    withContext(io) {
        rawFile.inputStream().buffered().use { input ->
            val decoded = when (encoding.lowercase()) {
                "base64" -> Base64.getMimeDecoder().wrap(input)
                "quoted-printable" -> QuotedPrintableInputStream(input, false)
                else -> input
            }
            tmpFile.outputStream().buffered().use { out -> decoded.copyTo(out) }
        }
        rawFile.delete()
        // Renaming only after decoding completes means the final name never holds a partial file,
        // which is what lets the existence check above skip the download.
        tmpFile.renameTo(attachmentFile)
    }

    // Marca el adjunto como descargado en el mensaje persistido.
    if (msg != null) {
        val updated = msg.copy(attachments = msg.attachments.map {
            if (it.partId == partId) it.copy(downloaded = true) else it
        })
        writer.putBody(updated)
    }
    attachmentFile.toPath()
}
