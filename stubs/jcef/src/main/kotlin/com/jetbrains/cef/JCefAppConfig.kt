// Stand-in for the JetBrains Runtime's JCEF configuration: on any other JDK there is no bundled CEF, so it refuses.
package com.jetbrains.cef

import org.cef.CefSettings

/**
 * The CEF start-up configuration the JetBrains Runtime ships with its bundled Chromium. This
 * runtime bundles none, so [getInstance] refuses and the caller reports JCEF as unavailable.
 */
class JCefAppConfig private constructor(
    private val appArgs: List<String>,
    /** Settings CEF starts with; the caller adjusts them before start-up. */
    val cefSettings: CefSettings,
) {
    /** Chromium switches the runtime passes to CEF. */
    fun getAppArgsAsList(): List<String> = appArgs

    companion object {
        @JvmStatic
        fun getInstance(): JCefAppConfig = throw IllegalStateException(
            "JCEF needs the JetBrains Runtime; ${System.getProperty("java.vm.vendor")} " +
                "${System.getProperty("java.runtime.version")} has no bundled CEF",
        )
    }
}
