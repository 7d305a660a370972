/*
 * Asks the user for a save location, builds an export encrypted with the password in pass, writes
 * it to disk and reports the outcome in a toast. A cancelled picker (null or empty result) ends
 * quietly with no toast. busy is reset in finally on every path.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.runtime.MutableState
import com.zaldera.mail.core.accounts.transfer.ExportFile
import com.zaldera.mail.ui.common.FilePickers
import com.zaldera.mail.ui.common.FileRequest
import com.zaldera.mail.ui.common.PickerParent
import com.zaldera.mail.ui.main.MainState
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Save-picker → export to a password-encrypted `.1bmail` file, then toast the result.
 * Clears [busy] when done, whatever the outcome.
 */
internal suspend fun pickAndExport(
    title: String,
    fileName: String,
    parent: PickerParent?,
    st: SendToPhoneState,
    main: MainState?,
    savedText: String,
    errorText: String,
    pass: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val req = FileRequest(mode = FileRequest.Mode.Save, title = title, suggestedName = fileName)
        FilePickers.pick(req, parent)?.firstOrNull()?.let { rawDest ->
            // Force a `.1bmail` extension on the chosen file.
            val dest = if (rawDest.fileName.toString().endsWith("." + ExportFile.EXTENSION, true)) rawDest
            else rawDest.resolveSibling(rawDest.fileName.toString() + "." + ExportFile.EXTENSION)
            val bytes = st.exportFile(pass.value.toCharArray())
            // The write runs on the IO dispatcher rather than the caller's dispatcher.
            withContext(Dispatchers.IO) { Files.write(dest, bytes) }
            // The name shown is the adjusted one: "backup" becomes "backup." plus the extension,
            // while "Backup.1BMAIL" is kept because the suffix check ignores case.
            main?.showToast(
                savedText.replace("%1\$s", dest.fileName.toString()), null,
            )
        }
    }
    catch (e: Exception) {
        // Picker, export or write failures land here; a null message falls back to the exception's
        // class name.
        main?.showToast(
            errorText.replace(
                "%1\$s",
                e.message ?: e.javaClass.simpleName,
            ), null)
    } finally {
        busy.value = false
    }
}
