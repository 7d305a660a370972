/*
 * Chooses a message viewer from an optional preference, read first from a system property and then
 * from an environment variable. Without one, it uses JCEF when its classes resolve and it reports
 * itself available, and plain text otherwise. Class presence is probed lazily once, and warmUp and
 * shutdown act only on JCEF.
 */
package com.zaldera.mail.render

import com.zaldera.mail.render.jcef.JcefMessageView
import com.zaldera.mail.render.jfx.JfxMessageView
import javax.swing.SwingUtilities

object MessageViews {
    val jcefPresent: Boolean by lazy {
        present("org.cef.CefApp") && present("com.jetbrains.cef.JCefAppConfig")
    }

    val javafxPresent: Boolean by lazy { present("javafx.embed.swing.JFXPanel") }

    // True when the class resolves, without initialising it.
    private fun present(cls: String): Boolean {
        return runCatching { Class.forName(cls, false, MessageViews::class.java.classLoader) }.isSuccess
    }

    fun create(preferred: String? = System.getProperty("onebmail.viewer") ?: System.getenv("ONEBMAIL_VIEWER")): MessageView {
        // A null or unrecognised preference goes to best(), as does "javafx" when JavaFX is
        // absent.
        return when (preferred?.lowercase()) {
            "text" -> PlainTextMessageView
            "javafx" -> if (javafxPresent) JfxMessageView else best()
            else -> best()
        }
    }

    private fun best(): MessageView =
        if (jcefPresent && JcefMessageView.isAvailable()) {
            JcefMessageView
        } else {
            PlainTextMessageView
        }

    fun warmUp(view: MessageView) {
        if (view.engine.startsWith("jcef")) {
            // Warm-up is queued on the Swing event thread rather than run inline.
            SwingUtilities.invokeLater { JcefMessageView.warmUp() }
        }
    }

    fun shutdown() {
        if (jcefPresent) {
            JcefMessageView.shutdown()
        }
    }
}
