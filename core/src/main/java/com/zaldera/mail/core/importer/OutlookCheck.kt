package com.zaldera.mail.core.importer

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/**
 * Verificación real en la máquina de escritorio del import de Outlook: ejecuta la detección
 * y el descubrimiento de perfiles y, para Outlook nuevo, la lectura de las cuentas desde
 * Microsoft\Olk.
 *
 * No imprime secretos: para Outlook nuevo solo conteos, tipos y, con el argumento
 * `--olk-keys`, la ESTRUCTURA (nombres de clave) de los ficheros representativos.
 */
object OutlookCheck {
    @JvmStatic
    fun main(args: Array<String>) = runBlocking {
        val importer = RealOutlookImporter(null, null, JnaRegistryReader())
        val det = importer.detect()

        println("Outlook clásico: ${det.classicProfiles} perfiles con cuentas, ${det.classicAccounts} cuentas")
        importer.findProfiles().forEachIndexed { i, p ->
            val plan = importer.preview(p)
            // Counts accounts per "provider/auth" pair, so two accounts with the same provider and
            // auth print as one entry with the value 2.
            val porTipo = plan.accounts.groupingBy { "${it.provider}/${it.incoming.auth}" }.eachCount()
            println("  perfil ${i + 1}${if (p.isDefault) " (predeterminado)" else ""}: ${plan.accounts.size} importables $porTipo, ${plan.skipped.size} omitidas")
        }

        println("Outlook nuevo instalado: ${det.newOutlook}; Correo de Windows: ${det.windowsMail}")

        // Null when LOCALAPPDATA is unset. The scan still runs and reports on the folder, and the
        // key dump below is skipped.
        val olk = System.getenv("LOCALAPPDATA")?.let { Path.of(it, "Microsoft", "Olk") }
        val scan = NewOutlookAccounts.read(olk)
        println("Outlook nuevo: carpeta Olk ${if (scan.folder) "sí" else "no"}, ficheros leídos ${scan.filesRead}, " +
            "${scan.accounts.size} direcciones ${scan.accounts.groupingBy { it.kind }.eachCount()}" +
            (scan.problem?.let { ", problema: $it" } ?: ""))

        // The structure dump needs both the `--olk-keys` flag and a resolved Olk path. Files that
        // do not exist are skipped without a message.
        if ("--olk-keys" in args && olk != null) {
            for (name in NewOutlookAccounts.FILES) {
                val f = olk.resolve(name)
                if (Files.isRegularFile(f)) {
                    println("Estructura de $name:")
                    for (line in NewOutlookAccounts.keySkeleton(Files.readString(f))) println("  $line")
                }
            }
        }
    }
}
