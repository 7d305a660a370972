package com.zaldera.mail.desktop

import com.zaldera.mail.ui.common.NativeFilePicker

/**
 * Chooses the desktop native-picker chain for the current OS.
 * Windows → [WindowsFileDialog]. Linux/BSD →
 * `PortalFileChooser` (FileChooser portal) → `CommandFilePicker`
 * (when one is detected), wrapped in a [ChainedFilePicker].
 * Other platforms → null.
 *
 * `-Donebmail.picker=inapp` forces the in-app dialog (skips the native chain).
 * `-Donebmail.picker=portal|command` restricts Linux to a single backend.
 */
object NativeFilePickers {
    fun create(): NativeFilePicker? {
        // Checked before the OS switch, so the in-app override also applies on Windows.
        if (System.getProperty("onebmail.picker") == "inapp") return null
        val os = (System.getProperty("os.name") ?: "").lowercase()
        return when {
            os.contains("windows") -> WindowsFileDialog
            os.contains("linux") || os.contains("bsd") -> {
                val force = System.getProperty("onebmail.picker")
                val chain = buildList {
                    // The portal is added to the list ahead of the command picker.
                    if (force == null || force == "portal") add(PortalFileChooser())
                    // detect() may find nothing, and any other property value adds neither
                    // backend, so the chain can be empty.
                    if (force == null || force == "command") CommandFilePicker.detect()?.let { add(it) }
                }
                ChainedFilePicker(chain)
            }
            else -> null // no native picker on this platform
        }
    }
}
