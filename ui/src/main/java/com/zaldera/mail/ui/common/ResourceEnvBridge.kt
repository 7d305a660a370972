package com.zaldera.mail.ui.common

import androidx.compose.runtime.ProvidableCompositionLocal
import java.lang.reflect.Proxy

/**
 * Idioma en caliente: accede por reflexión al `LocalComposeEnvironment` de Compose Resources
 * y crea entornos que delegan en el entorno por defecto.
 */
internal class ResourceEnvBridge(
    val local: ProvidableCompositionLocal<*>,
    private val iface: java.lang.Class<*>,
    private val default: Any,
) {
    /** Entorno proxy: toString/equals/hashCode propios, todo lo demás va al entorno por defecto. */
    fun newEnvironment(): Any = Proxy.newProxyInstance(
        iface.classLoader, arrayOf(iface),
    ) { proxy, m, args ->
        when (m.name) {
            "toString" -> "OneBResourceEnvironment"
            "equals" -> proxy === args?.get(0)
            "hashCode" -> System.identityHashCode(proxy)
            else -> m.invoke(default, *(args ?: emptyArray()))
        }
    }

    companion object {
        /** El puente, forjado una sola vez; null en un Compose sin este mecanismo. */
        val instance: ResourceEnvBridge? by lazy {
            // Runs once through lazy. Any failure (missing class or method, wrong cast, null
            // default) leaves instance null for good and is never retried.
            runCatching {
                val k = java.lang.Class.forName("org.jetbrains.compose.resources.ResourceEnvironmentKt")
                val iface = java.lang.Class.forName("org.jetbrains.compose.resources.ComposeEnvironment")
                // The top-level properties are read through their static getters on
                // ResourceEnvironmentKt, so the receiver is null.
                val local = k.getMethod("getLocalComposeEnvironment").invoke(null) as ProvidableCompositionLocal<*>
                // A null default would break delegation, so !! makes it a failure that runCatching
                // absorbs.
                val defaultEnv = k.getMethod("getDefaultComposeEnvironment").invoke(null)!!
                ResourceEnvBridge(local, iface, defaultEnv)
            }.onFailure { e ->
                // Sin el mecanismo se avisa y se recompone entero.
                System.err.println("1B Mail: idioma en caliente no disponible ($e); se recompone entero")
            }.getOrNull()
        }
    }
}
