// Stand-in for the JetBrains Runtime's CefSettings.no_sandbox field, which the served org.cef API lacks.
package com.jetbrains.cef

import java.util.Collections
import java.util.WeakHashMap
import org.cef.CefSettings

private val noSandbox: MutableMap<CefSettings, Boolean> = Collections.synchronizedMap(WeakHashMap())

/**
 * Whether CEF is to start without the Chromium sandbox. The served CefSettings has no such field,
 * so the value is kept beside the settings object it was set on; unset reads as false.
 */
var CefSettings.no_sandbox: Boolean
    get() = noSandbox[this] ?: false
    set(value) {
        noSandbox[this] = value
    }
