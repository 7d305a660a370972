package com.zaldera.mail.core.accounts.transfer

import java.nio.channels.ClosedByInterruptException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Tamaño máximo de un frame. */
private const val MAX_FRAME = 8 * 1024 * 1024

/**
 * Unknown fields in control messages are ignored instead of failing the parse.
 */
internal val json = Json { ignoreUnknownKeys = true }

internal fun JsonObject.str(k: String): String? = this[k]?.jsonPrimitive?.content

internal fun encodeJson(o: JsonObject): ByteArray = o.toString().toByteArray(Charsets.UTF_8)

/**
 * Parsea un payload JSON de control. Todo mensaje de control es un objeto JSON: si el payload no es
 * un objeto JSON válido, el fallo se mapea a [TransferException.Kind.PROTOCOL].
 */
internal fun decodeJson(b: ByteArray): JsonObject = try {
    // jsonObject throws when the top-level value is valid JSON but not an object, for example an
    // array. That case also ends as PROTOCOL.
    json.parseToJsonElement(String(b, Charsets.UTF_8)).jsonObject
} catch (e: Exception) {
    throw TransferException(TransferException.Kind.PROTOCOL, "JSON no válido", e)
}

/**
 * Ejecuta la lógica **bloqueante** de NIO/sockets en [Dispatchers.IO], cancelable con la
 * cancelación de coroutines mediante `runInterruptible`.
 *
 * Si el hilo es interrumpido mientras bloquea un canal, el canal se cierra con
 * `ClosedByInterruptException`; esa excepción se traduce a `InterruptedException`.
 */
internal suspend fun <T> io(block: () -> T): T = runInterruptible(Dispatchers.IO) {
    // On coroutine cancellation, runInterruptible interrupts this thread, which unblocks the
    // blocking call.
    try {
        block()
    } catch (e: ClosedByInterruptException) {
        // ClosedByInterruptException es un AsynchronousCloseException (≠ InterruptedException): la
        // traducimos a InterruptedException para que el llamador la trate como cancelación/abortar,
        // sin reintentar sobre un canal que ya quedó cerrado.
        throw InterruptedException("canal cerrado al cancelar").apply { initCause(e) }
    }
}
