package com.zaldera.mail.auth

import java.awt.Desktop
import java.net.URI
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * [OAuthAuthorizer] de escritorio: abre el consentimiento en el navegador del sistema y recibe el
 * redirect en un puerto de loopback ([LoopbackReceiver]) con el host y la ruta del proveedor
 * ([OAuthProvider.loopbackHost], [OAuthProvider.redirectPath]); [AuthCodeFlow] valida el `state`
 * y canjea el `code` con PKCE.
 */
public class LoopbackOAuthAuthorizer(
    private val tokens: TokenClient = TokenClient(),
    private val timeout: Duration = Duration.ofMinutes(10),
    /** Abre la URL de consentimiento; por defecto, el navegador del sistema. */
    private val browse: (URI) -> Unit = ::openInBrowser,
) : OAuthAuthorizer {

    /** null si el navegador no volvió al redirect antes de [timeout]. */
    override suspend fun authorize(
        provider: OAuthProvider,
        loginHint: String?,
        onUrl: (URI) -> Unit,
    ): OAuthAuthorization? =
        LoopbackReceiver.start(provider.loopbackHost, provider.redirectPath, PAGE).use { rx ->
            val flow = AuthCodeFlow(provider, rx.redirectUri, loginHint)
            onUrl(flow.url)
            // If no browser opens, the user can still open the pending URL by hand.
            runCatching { browse(flow.url) }
                .onFailure { System.err.println("1B Mail: no se pudo abrir el navegador: $it") }
            val params = runInterruptible(Dispatchers.IO) { rx.await(timeout) }
            if (params.isEmpty()) {
                null
            } else {
                runInterruptible(Dispatchers.IO) { flow.complete(params, tokens) }
            }
        }

    private companion object {
        val PAGE = LoopbackReceiver.Page(
            page("Signed in. You can close this tab and go back to 1B Mail."),
            page("Sign-in did not finish. Go back to 1B Mail to try again."),
        )

        fun page(msg: String) =
            "<!doctype html><meta charset=utf-8><title>1B Mail</title>" +
                "<body style=\"font:16px system-ui;margin:15vh auto;max-width:28em;text-align:center\">" +
                "<h1>1B Mail</h1><p>$msg</p>"
    }
}

/** El navegador del sistema: java.awt.Desktop, y si no lo hay, `xdg-open`. */
internal fun openInBrowser(uri: URI) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(uri)
    } else {
        ProcessBuilder("xdg-open", uri.toString())
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
    }
}
