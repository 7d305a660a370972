package com.zaldera.mail.desktop.pro

import com.zaldera.mail.core.license.ProLicenses
import com.zaldera.mail.desktop.AppLog
import com.zaldera.mail.desktop.AppRuntime
import com.zaldera.mail.store.DataDirs
import com.zaldera.mail.ui.reader.SystemActions
import java.util.Properties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Construcción del gestor de Pro.
 */
object ProSetup {

    fun create(runtime: AppRuntime, fakes: Boolean, scope: CoroutineScope): ProManager {
        val dir = DataDirs.dataDir().resolve("pro")
        // Con fakes no hay API, salvo que se haya configurado una
        // explícitamente.
        val api = if (fakes && !AccountApi.explicit()) null
            else runCatching { AccountApi(AccountApi.baseUrl(), "1BMail/0.1.7") }
                .onFailure { AppLog.info("Pro: API de la cuenta no válida: ${it.message}") }
                .getOrNull()
        // The token goes to the vault when the runtime has one, otherwise to a file under the pro
        // directory.
        val tokens: DeviceTokenStore = runtime.vault?.let { VaultTokenStore(it) }
            ?: FileTokenStore(dir.resolve("device-token"))
        return ProManager(
            dir = dir,
            api = api,
            scope = scope,
            tokens = tokens,
            browse = ::browse,
            device = DeviceDescription.detect("0.1.7"),
            keys = trustedKeys(),
            accountUrl = "${System.getProperty("onebmail.accountWeb") ?: "https://mail-vendor.example"}/account/",
        )
    }

    /**
     * Llaves de confianza = las de la biblioteca + las que traiga un
     * recurso del classpath (`onebmail-licence-keys.properties`). Las
     * claves que la biblioteca ya publica no se sustituyen.
     */
    fun trustedKeys(): Map<String, String> {
        // A missing resource or a failed load yields the library keys alone.
        val extra = runCatching {
            ProSetup::class.java.getResourceAsStream("/onebmail-licence-keys.properties")
                ?.use { Properties().apply { load(it) } }
        }.getOrNull() ?: return ProLicenses.KEYS
        val leidas = extra.stringPropertyNames()
            .associateWith { extra.getProperty(it).trim() }
        val prueba = leidas.filterKeys { it !in ProLicenses.KEYS }
        if (prueba.isNotEmpty()) {
            // Que el build lleve confianza de prueba queda en el registro.
            AppLog.info("Pro: llaves de PRUEBA añadidas por el classpath: ${prueba.keys}")
        }
        // Because prueba holds only new names, the union cannot replace a library key even though
        // the right side wins.
        return ProLicenses.KEYS + prueba
    }

    /**
     * Abrir la URL en el navegador. Con `-Donebmail.browser` se usa ese
     * comando; si no, se abre en segundo plano.
     */
    private fun browse(url: String) {
        // The URL is passed as one argument with no shell, and output is discarded. A failed start
        // is logged and does not fall back to the background opener.
        System.getProperty("onebmail.browser")?.let { cmd ->
            runCatching {
                ProcessBuilder(cmd, url).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            }.onFailure { AppLog.error("Pro: no se pudo abrir $cmd", it) }
            return
        }
        // Fuera del hilo que llama.
        GlobalScope.launch {
            runCatching { SystemActions.browse(url) }.onFailure { AppLog.error("Pro: no se pudo abrir el navegador", it) }
        }
    }

    /** Ejecuta la acción del modo E2E indicada por `-Donebmail.proE2E`, si la hay. */
    fun e2eAction(pro: ProManager, scope: CoroutineScope) {
        // Without the property nothing is launched.
        val action = System.getProperty("onebmail.proE2E") ?: return
        scope.launch { runE2eAction(action, pro) }
    }
}
