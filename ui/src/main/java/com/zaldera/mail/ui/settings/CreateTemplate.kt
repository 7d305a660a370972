/*
 * Saves a blank template with the given untitled name and selects the id that the store returns
 * for it.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.runtime.MutableState
import com.zaldera.mail.core.api.ProServices
import com.zaldera.mail.core.api.Template

internal suspend fun createTemplate(
    pro: ProServices,
    untitled: String,
    selectedId: MutableState<String>,
) {
    val result =
        runCatching {
            pro.templates.save(
                Template(id = "", name = untitled, bodyHtml = "<p></p>"),
            )
        }
    // If saving throws, the exception is swallowed and the current selection stays unchanged.
    result.onSuccess { selectedId.value = it.id }
}
