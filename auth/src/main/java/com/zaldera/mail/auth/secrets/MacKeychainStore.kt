package com.zaldera.mail.auth.secrets

/**
 * Guarda los secretos en el llavero de macOS mediante la CLI `security`.
 * Al guardar, la orden se envía por stdin a `security -i`, de modo que el
 * secreto no aparece en la línea de comandos del proceso.
 */
class MacKeychainStore : SecretStore {
    override val backendName = "macOS Keychain"
    private val service = SecretStore.APP

    private fun q(s: String): String {
        // `security -i` lee una orden por línea: un salto de línea permitiría colar otra orden.
        require('\n' !in s && '\r' !in s) { "salto de línea no admitido en argumentos de security" }
        // Backslashes are escaped first so the ones added for quotes are not doubled: a"b becomes
        // "a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }

    override fun put(key: String, secret: String) {
        val p = ProcessBuilder("/usr/bin/security", "-i").redirectErrorStream(true).start()
        p.outputStream.bufferedWriter().use {
            it.write("add-generic-password -U -s ${q(service)} -a ${q(key)} -l ${q("1B Mail: $key")} -w ${q(secret)}\n")
        }
        check(p.waitFor() == 0) { "security add-generic-password falló" }
    }

    override fun get(key: String): String? {
        val p = ProcessBuilder("/usr/bin/security", "find-generic-password", "-s", service, "-a", key, "-w").start()
        // Only trailing newlines are trimmed; the output is returned only if security exits with
        // 0.
        val out = p.inputStream.bufferedReader().readText().trimEnd('\n')
        return if (p.waitFor() == 0) out else null
    }

    override fun delete(key: String): Boolean =
        ProcessBuilder("/usr/bin/security", "delete-generic-password", "-s", service, "-a", key).start().waitFor() == 0
}
