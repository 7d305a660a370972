package com.zaldera.mail.desktop.pro

import java.io.File

/**
 * La orden que relanza la app (la tarea programada `--send-due` y el relevo de [BackgroundSender]).
 */
object SendLaterTask {

    /**
     * El lanzador de la app empaquetada (`jpackage.app-path`); null al correr desde un build, donde
     * no hay ejecutable propio que programar.
     */
    fun launcher(): String? =
        System.getProperty("jpackage.app-path")?.takeIf { File(it).canExecute() }
}
