package com.zaldera.mail.core.send

import com.fsck.k9.mail.Body
import com.fsck.k9.mail.internet.RawDataBody
import com.fsck.k9.mail.internet.SizeAware
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Base64

/**
 * Cuerpo LEÍDO DEL FICHERO: se codifica en base64 por partes con `Base64.getMimeEncoder(76,"\r\n")`,
 * sin cargar el fichero entero en memoria. Cada trozo es múltiplo de 57 bytes (una línea de 76 caracteres),
 * así que cada trozo codificado termina en línea completa y sin relleno.
 */
class FileBody(private val file: File) : Body, RawDataBody, SizeAware {
    override fun getInputStream(): InputStream = FileInputStream(file)
    override fun setEncoding(encoding: String?) {
        if (encoding != null && !encoding.equals("base64", true))
            throw IllegalArgumentException("FileBody solo admite base64")
    }
    override fun getEncoding(): String = "base64"
    override val size: Long get() = file.length()
    override fun writeTo(out: OutputStream) {
        val enc = Base64.getMimeEncoder(76, "\r\n".toByteArray(Charsets.UTF_8))
        file.inputStream().buffered().use { input ->
            val buf = ByteArray(76 * 768)          // múltiplo de 76 y 57 → chunks alineados
            while (true) {
                var n = 0
                // The buffer is filled completely despite short reads, because a partial chunk
                // mid-stream would insert base64 padding.
                while (n < buf.size) { val r = input.read(buf, n, buf.size - n); if (r < 0) break; n += r }
                // An empty file writes nothing.
                if (n == 0) break
                out.write(enc.encode(if (n == buf.size) buf else buf.copyOf(n)))
                // The encoder puts CRLF only between lines, so each chunk's last line is ended
                // here.
                out.write("\r\n".toByteArray(Charsets.UTF_8))
                if (n < buf.size) break
            }
        }
    }
}
