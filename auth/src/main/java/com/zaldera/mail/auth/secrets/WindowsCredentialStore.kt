/*
 * Implements the secret store on Windows through the Credential Manager functions of Advapi32,
 * bound through a JNA interface that each instance loads when it is built. Every key maps to one
 * generic credential whose target name is the key after a fixed prefix. `put` copies the UTF-8
 * secret into native memory, fills a CREDENTIAL struct and writes it, then wipes the buffer. `get`
 * copies the native struct into JVM fields and bytes before freeing it, and `delete` removes the
 * same target.
 */
package com.zaldera.mail.auth.secrets

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import kotlin.jvm.JvmField

/**
 * Credential Manager vía Advapi32 (`CredWriteW`/`CredReadW`/`CredDeleteW`)
 * cargado con JNA. El buffer que devuelve `CredReadW` se libera con
 * `CredFree`.
 */
class WindowsCredentialStore : SecretStore {
    override val backendName = "Windows Credential Manager"

    private interface Advapi32Cred : StdCallLibrary {
        fun CredWriteW(credential: CREDENTIAL, flags: Int): Boolean
        fun CredReadW(target: WString, type: Int, flags: Int, out: PointerByReference): Boolean
        fun CredDeleteW(target: WString, type: Int, flags: Int): Boolean
        fun CredFree(buffer: Pointer)
    }

    /**
     * JNA lays out the struct by this list, not by declaration order, so it must follow the native
     * CREDENTIAL layout field for field.
     */
    @Structure.FieldOrder("Flags", "Type", "TargetName", "Comment", "LastWritten", "CredentialBlobSize", "CredentialBlob", "Persist", "AttributeCount", "Attributes", "TargetAlias", "UserName")
    class CREDENTIAL(p: Pointer? = null) : Structure(p) {
        @JvmField var Flags = 0
        @JvmField var Type = 0
        @JvmField var TargetName: WString? = null
        @JvmField var Comment: WString? = null
        @JvmField var LastWritten = WinBase.FILETIME()
        @JvmField var CredentialBlobSize = 0
        @JvmField var CredentialBlob: Pointer? = null
        @JvmField var Persist = 0
        @JvmField var AttributeCount = 0
        @JvmField var Attributes: Pointer? = null
        @JvmField var TargetAlias: WString? = null
        @JvmField var UserName: WString? = null
        init {
            // Con puntero, carga los campos desde la memoria nativa.
            if (p != null) read()
        }
    }

    private companion object {
        const val CRED_TYPE_GENERIC = 1
        const val CRED_PERSIST_LOCAL_MACHINE = 2
    }

    private val lib: Advapi32Cred = Native.load("Advapi32", Advapi32Cred::class.java, W32APIOptions.UNICODE_OPTIONS)

    /**
     * `put`, `get` and `delete` all build the target here and pass the generic type, so they
     * always address the same entry for a given key.
     */
    private fun target(key: String) = WString("1B Mail/$key")

    override fun put(key: String, secret: String) {
        val secretBytes = secret.toByteArray(Charsets.UTF_8)
        // The size is checked in UTF-8 bytes, not characters: 1000 characters of three bytes each
        // make 3000 bytes and are rejected.
        require(secretBytes.size <= 2560) { "Credential Manager admite como máximo 2560 bytes" }
        // JNA cannot allocate zero bytes, so an empty secret still gets a one-byte buffer while
        // CredentialBlobSize stays 0.
        val blob = Memory(maxOf(secretBytes.size, 1).toLong())
        blob.write(0, secretBytes, 0, secretBytes.size)
        val cred = CREDENTIAL().apply {
            Type = CRED_TYPE_GENERIC
            TargetName = target(key)
            UserName = WString(SecretStore.APP)
            CredentialBlobSize = secretBytes.size
            CredentialBlob = blob
            Persist = CRED_PERSIST_LOCAL_MACHINE
        }
        try {
            check(lib.CredWriteW(cred, 0)) { "CredWrite falló: ${Native.getLastError()}" }
        } finally {
            // Zeroes the native copy of the secret whether the write succeeded or threw.
            blob.clear()
        }
    }

    override fun get(key: String): String? {
        val out = PointerByReference()
        // On failure nothing was allocated, so it returns early without calling `CredFree`.
        if (!lib.CredReadW(target(key), CRED_TYPE_GENERIC, 0, out)) return null
        try {
            val cred = CREDENTIAL(out.value)
            // A null blob decodes as an empty string, not as a missing entry.
            val bytes = cred.CredentialBlob?.getByteArray(0, cred.CredentialBlobSize) ?: ByteArray(0)
            return String(bytes, Charsets.UTF_8)
        } finally {
            // The bytes were copied into a JVM array first, so the native buffer can be freed even
            // while the result is returned.
            lib.CredFree(out.value)
        }
    }

    override fun delete(key: String): Boolean = lib.CredDeleteW(target(key), CRED_TYPE_GENERIC, 0)
}
