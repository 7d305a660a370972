package com.zaldera.mail.desktop.pro

import com.zaldera.mail.desktop.AppLog
import com.zaldera.mail.ui.common.ProFlow
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.c3_e2e_error
import com.zaldera.mail.ui.resources.c3_e2e_ok
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.compose.resources.getString

/**
 * Modo E2E (`-Donebmail.proE2E=<acción>`): lanza una acción de Pro sin pasar por la ventana y deja
 * su desenlace en el registro. Acciones: `browser`, `code`, `redeem:<código>`, `refresh`,
 * `deactivate`.
 */
internal suspend fun runE2eAction(action: String, pro: ProManager) {
    AppLog.info("Pro E2E: $action")
    val ok = getString(Res.string.c3_e2e_ok)
    val failed = getString(Res.string.c3_e2e_error)
    val flow = when {
        action == "browser" -> { pro.activateWithBrowser(ok, failed); true }
        action == "code" -> { pro.activateWithCode(); true }
        action.startsWith("redeem:") -> { pro.redeem(action.substringAfter(':'), ok, failed); true }
        action == "refresh" -> { pro.refresh(); false }
        action == "deactivate" -> { pro.deactivate(); false }
        else -> { AppLog.info("Pro E2E: acción desconocida: $action"); return }
    }
    // Las activaciones acaban en Done o Failed; se espera como mucho lo que espera el navegador.
    val end = if (flow) withTimeoutOrNull(600_000) { pro.flow.first { it is ProFlow.Done || it is ProFlow.Failed } } else null
    AppLog.info("Pro E2E: $action -> ${end ?: pro.flow.value}; Pro activo: ${pro.status.value.active}")
}
