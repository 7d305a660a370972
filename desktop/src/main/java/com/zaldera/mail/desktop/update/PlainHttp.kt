package com.zaldera.mail.desktop.update

import java.io.InputStream

/** Cliente para el feed y las descargas, sin cabeceras adicionales. */
object PlainHttp : UpdateHttp {
    /**
     * Default headers only, so requests carry just User-Agent and Accept-Encoding.
     */
    private val delegate = HttpGetter()

    override fun <T> get(url: String, body: (InputStream, Long) -> T): T = delegate.get(url, body)
}
