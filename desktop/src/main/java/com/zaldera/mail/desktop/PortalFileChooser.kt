package com.zaldera.mail.desktop

import com.zaldera.mail.ui.common.FileRequest
import com.zaldera.mail.ui.common.NativeFilePicker
import com.zaldera.mail.ui.common.PickResult
import java.awt.Window
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.interfaces.DBus
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * Selector de archivos vía portal XDG (`org.freedesktop.portal.FileChooser`).
 *
 * La respuesta se espera por la ruta del Request calculada a partir de
 * `handle_token`, y se acepta también la ruta devuelta por el portal como
 * respaldo. Cancelar la petición cierra el Request del portal.
 */
class PortalFileChooser(private val busAddress: String? = null) : NativeFilePicker {

    private val conn: DBusConnection? by lazy { openSessionBus(busAddress) }

    // Versión del portal: 0 = no disponible.
    private val version: Int by lazy { probe() }

    /**
     * This is written on the coroutine's thread and read on the D-Bus signal thread.
     */
    @Volatile
    private var requestPath: String? = null

    companion object {
        const val PORTAL = "org.freedesktop.portal.Desktop"
        const val OBJECT = "/org/freedesktop/portal/desktop"
        const val IFACE = "org.freedesktop.portal.FileChooser"

        /** `current_folder` se envía como bytes terminados en NUL. */
        internal fun nulTerminated(s: String): ByteArray = s.toByteArray(Charsets.UTF_8) + 0

        /** Extrae las URIs de la respuesta, venga como lista o como arreglo. */
        internal fun urisOf(v: Any?): List<String> = when (v) {
            is List<*> -> v.filterIsInstance<String>()
            is Array<*> -> v.filterIsInstance<String>()
            else -> emptyList()
        }

        internal fun toPath(uri: String): Path? = runCatching { Paths.get(URI(uri)) }.getOrNull()
    }

    val available: Boolean get() = version > 0

    /** Devuelve la versión del FileChooser, o 0 si el portal no está en el
     *  bus o la consulta de la versión falla. */
    private fun probe(): Int {
        val c = conn ?: return 0
        // An activatable portal counts even if it isn't running yet.
        val present = c.hasOwner(PORTAL) || runCatching {
            c.getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus::class.java)
                .ListActivatableNames().contains(PORTAL)
        }.getOrDefault(false)
        if (!present) return 0
        return runCatching {
            val v = c.getRemoteObject(PORTAL, OBJECT, Properties::class.java).Get<Any?>(IFACE, "version")
            // A version value that isn't a number is treated as version 1.
            when (v) {
                is UInt32 -> v.toInt()
                is Number -> v.toInt()
                else -> 1
            }
        }.onFailure { e ->
            System.err.println("1B Mail: portal sin FileChooser (${e.message})")
        }.getOrDefault(0)
    }

    override suspend fun pick(request: FileRequest, parent: Window?): PickResult {
        // The first access runs the lazy probe, which makes blocking D-Bus calls, so it runs on
        // IO.
        if (!withContext(Dispatchers.IO) { available }) return PickResult.Unavailable
        val c = conn ?: return PickResult.Unavailable
        // "Elegir carpeta" existe desde la v3
        if (request.mode == FileRequest.Mode.Folder && version < 3)
            return PickResult.Unavailable

        // Token propio y ruta predecible: la respuesta se espera sobre la
        // ruta calculada antes de conocer el handle.
        val token = "onebmail" + UUID.randomUUID().toString().replace("-", "").take(12)
        // The portal builds the Request path from the caller's unique name without the leading
        // colon and with dots as underscores, so ":1.42" becomes "1_42".
        val sender = c.uniqueName.removePrefix(":").replace('.', '_')
        val expected = "$OBJECT/request/$sender/$token"
        // The signal handler is registered before OpenFile/SaveFile so a Response sent before the
        // call returns is still caught.
        val done = CompletableDeferred<PortalRequestIface.Response>()
        // Se acepta la ruta calculada o la que devuelva el portal como respaldo.
        val handler = c.addSigHandler(PortalRequestIface.Response::class.java) { sig ->
            if (sig.path == expected || sig.path == requestPath) done.complete(sig)
        }

        return try {
            val options = mutableMapOf<String, Variant<*>>()
            options["handle_token"] = Variant(token)
            options["modal"] = Variant(true)
            when (request.mode) {
                FileRequest.Mode.OpenFiles -> options["multiple"] = Variant(true)
                FileRequest.Mode.Folder -> options["directory"] = Variant(true)
                FileRequest.Mode.Save -> request.suggestedName?.let {
                    options["current_name"] = Variant(it)
                }
            }
            // Carpeta inicial: la pedida si existe, si no el directorio del usuario.
            val path: Path = request.initialDir
                ?.takeIf { Files.isDirectory(it) }
                ?: Paths.get(System.getProperty("user.home"))
            // The portal takes this as a byte array with a trailing NUL, so "/home/a" is sent as 8
            // bytes.
            options["current_folder"] = Variant(nulTerminated(path.toString()))
            // In the rule, type 1 matches by MIME type, and the signature must be given because a
            // list alone doesn't fix it.
            if (request.imagesOnly) options["filters"] = Variant(
                listOf(PortalFilter("Images", listOf(PortalFilterRule(UInt32(1), "image/*")))),
                "a(sa(us))",
            )

            val chooser = c.getRemoteObject(PORTAL, OBJECT, PortalFileChooserIface::class.java)
            // Identificador de la ventana padre para el portal; vacío si no hay.
            val parentId = parent?.let { NativeWindowHandle.portalParent(it) }.orEmpty()
            val handle: DBusPath = withContext(Dispatchers.IO) {
                if (request.mode == FileRequest.Mode.Save)
                    chooser.SaveFile(parentId, request.title, options)
                else chooser.OpenFile(parentId, request.title, options)
            }
            // This is read by the signal handler as a fallback for when the portal returns a path
            // other than the computed one.
            requestPath = handle.path

            val response = try {
                done.await()
            } catch (e: CancellationException) {
                // Cierra el Request en el portal para que no quede el diálogo
                // abierto; NonCancellable para que la limpieza corra aun cancelada.
                withContext(NonCancellable + Dispatchers.IO) {
                    runCatching {
                        c.getRemoteObject(PORTAL, handle.path, PortalRequestIface::class.java).Close()
                    }
                }
                // This is rethrown after closing so the caller still sees the cancellation.
                throw e
            }
            // The portal reports 0 for success, 1 for a user cancel, and other values for any
            // other ending.
            when (response.response.toInt()) {
                0 -> {
                    val uris = urisOf(response.results["uris"]?.value)
                    // An empty URI list counts as a cancel. URIs that don't map to a file path are
                    // dropped, so the picked list may be shorter.
                    if (uris.isEmpty()) PickResult.Cancelled
                    else PickResult.Picked(uris.mapNotNull(::toPath))
                }
                1 -> PickResult.Cancelled
                // Cualquier otro código: el diálogo terminó de otra forma
                else -> PickResult.Unavailable
            }
        } catch (e: CancellationException) {
            // This is rethrown ahead of the generic catch so that cancellation is never turned
            // into Unavailable.
            throw e
        } catch (e: Exception) {
            System.err.println("1B Mail: portal FileChooser falló (${e::class.java.simpleName}: ${e.message})")
            PickResult.Unavailable
        } finally {
            // This is cleared so a later Response can't match a finished request's path.
            requestPath = null
            // Quita el manejador de señales Response.
            runCatching { handler.close() }
        }
    }
}
