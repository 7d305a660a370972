/*
 * Wraps an ordered list of file pickers as one picker, returning the first result other than
 * Unavailable so later pickers act only as fallbacks.
 */
package com.zaldera.mail.desktop

import com.zaldera.mail.ui.common.FileRequest
import com.zaldera.mail.ui.common.NativeFilePicker
import com.zaldera.mail.ui.common.PickResult
import java.awt.Window

/**
 * Tries each picker in order; the first result other than
 * [PickResult.Unavailable] wins.
 */
class ChainedFilePicker(private val pickers: List<NativeFilePicker>) : NativeFilePicker {
    override suspend fun pick(request: FileRequest, parent: Window?): PickResult {
        for (picker in pickers) {
            val result = picker.pick(request, parent)
            if (result != PickResult.Unavailable) return result
        }
        // Reached with an empty list or when every picker reports Unavailable.
        return PickResult.Unavailable
    }
}
