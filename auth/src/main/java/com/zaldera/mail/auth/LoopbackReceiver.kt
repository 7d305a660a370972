package com.zaldera.mail.auth

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Recibe en un puerto libre de loopback el redirect del navegador (OAuth o el enlace de la cuenta):
 * escucha en [redirectUri], contesta al navegador con la [Page] que toca y entrega los parámetros
 * del primer redirect a [await].
 */
public class LoopbackReceiver private constructor(
    private val server: HttpServer,
    /** La URI exacta que se manda como `redirect_uri`: `http://<host>:<puerto><ruta>`. */
    public val redirectUri: String,
) : AutoCloseable {

    /** Las páginas que ve el usuario en el navegador tras el redirect: con éxito o con `error`. */
    public class Page(public val okHtml: String, public val errorHtml: String)

    private val result = CompletableFuture<Map<String, String>>()

    /**
     * Espera el redirect como mucho [timeout]. Devuelve sus parámetros, o un mapa vacío si no llegó
     * a tiempo (el `state` vacío no coincide con el del flujo).
     */
    public fun await(timeout: Duration): Map<String, String> = try {
        result.get(timeout.toMillis(), TimeUnit.MILLISECONDS)
    } catch (e: TimeoutException) {
        emptyMap()
    }

    override fun close() {
        server.stop(0)
    }

    public companion object {
        /** Abre el receptor en [host] (loopback), puerto libre, ruta [path]. */
        public fun start(host: String, path: String, page: Page): LoopbackReceiver {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getByName(host), 0), 0)
            val rx = LoopbackReceiver(server, "http://$host:${server.address.port}$path")
            server.createContext(path) { ex ->
                try {
                    val params = OAuthUrls.parseQuery(ex.requestURI.rawQuery)
                    // Only the redirect itself counts; other requests (favicon.ico) get a 404.
                    if (ex.requestURI.path != path || params.isEmpty()) {
                        ex.sendResponseHeaders(404, -1)
                    } else {
                        rx.result.complete(params)
                        val html = if (params.containsKey("error")) page.errorHtml else page.okHtml
                        val bytes = html.toByteArray(Charsets.UTF_8)
                        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                        ex.sendResponseHeaders(200, bytes.size.toLong())
                        ex.responseBody.write(bytes)
                    }
                } finally {
                    ex.close()
                }
            }
            server.start()
            return rx
        }
    }
}
