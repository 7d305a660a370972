package com.zaldera.mail.desktop.update

import java.io.InputStream

/**
 * Cliente HTTP acotado: el cuerpo se entrega como stream junto con su longitud.
 * Toda anomalía se traduce a una [UpdateException] con código de error estable.
 */
interface UpdateHttp {
    /**
     * From HttpGetter, contentLength is -1 when the server sends no length.
     */
    fun <T> get(url: String, body: (InputStream, contentLength: Long) -> T): T
}
