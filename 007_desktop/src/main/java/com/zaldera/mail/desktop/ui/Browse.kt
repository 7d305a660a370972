package com.zaldera.mail.desktop.ui

import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Abre [url] en el navegador del sistema fuera del hilo que llama: AWT `Desktop.browse` si el
 * escritorio lo admite; si no, `xdg-open`. Un fallo solo se informa.
 */
suspend fun browseInBackground(url: String) = withContext(Dispatchers.IO) {
    runCatching {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
        } else {
            ProcessBuilder("xdg-open", url).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        }
    }.onFailure { System.err.println("1B Mail: no se pudo abrir el navegador (${it.message})") }
    Unit
}
