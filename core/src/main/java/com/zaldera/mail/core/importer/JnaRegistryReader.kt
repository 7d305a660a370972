package com.zaldera.mail.core.importer

import com.sun.jna.Platform
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Crypt32Util
import com.sun.jna.platform.win32.WinReg

/**
 * Lectura del registro de Windows (rama del usuario, HKCU) con JNA. Fuera de Windows no hay
 * registro: todo devuelve vacío.
 */
class JnaRegistryReader {

    /** Nombres de las subclaves de [path]; vacío si no existe. */
    fun subKeys(path: String): List<String> = read(emptyList()) {
        if (!Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER, path)) emptyList()
        else Advapi32Util.registryGetKeys(WinReg.HKEY_CURRENT_USER, path).toList()
    }

    /** Los valores de [path] (String, Int, ByteArray…); vacío si no existe. */
    fun values(path: String): Map<String, Any> = read(emptyMap()) {
        if (!Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER, path)) emptyMap()
        else Advapi32Util.registryGetValues(WinReg.HKEY_CURRENT_USER, path)
    }

    /** Descifra un bloque DPAPI del usuario actual; null si no se puede. */
    fun unprotect(blob: ByteArray): ByteArray? = read(null) { Crypt32Util.cryptUnprotectData(blob) }

    private inline fun <T> read(empty: T, block: () -> T): T =
        if (!Platform.isWindows()) empty else runCatching(block).getOrDefault(empty)
}
