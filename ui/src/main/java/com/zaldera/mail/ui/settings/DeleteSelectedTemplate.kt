/*
 * Deletes the template whose id is currently held in the given state.
 */
package com.zaldera.mail.ui.settings

import androidx.compose.runtime.MutableState
import com.zaldera.mail.core.api.ProServices

internal suspend fun deleteSelectedTemplate(pro: ProServices, currentId: MutableState<String>) {
    pro.templates.delete(currentId.value)
}
