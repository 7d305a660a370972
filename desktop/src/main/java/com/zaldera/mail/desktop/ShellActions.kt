package com.zaldera.mail.desktop

/**
 * Acciones del shell de escritorio, agrupadas para que quien las dispare desde fuera
 * (línea de órdenes, instancia única) solo tenga que elegir una de estas llamadas.
 */
class ShellActions(
    /** Muestra la ventana principal. */
    val showWindow: () -> Unit,
    /** Abre la composición de un mensaje nuevo. */
    val newMail: () -> Unit,
    /** Pide una sincronización ya. */
    val syncNow: () -> Unit,
    /** Cierra la aplicación. */
    val quit: () -> Unit,
    /**
     * Alterna la ventana; recibe el token de origen de la activación. Por defecto
     * ignora el token y solo muestra la ventana.
     */
    val toggleWindow: (sourceToken: Long) -> Unit = { showWindow() },
)
