/*
 * Runs the template import from other accounts and, when a main screen is present, shows the
 * number of added templates in a toast.
 */
package com.zaldera.mail.ui.settings

import com.zaldera.mail.core.api.ProServices
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf1_set_tpl_imported
import org.jetbrains.compose.resources.getPluralString

internal suspend fun importTemplates(main: MainState?, pro: ProServices) {
    // The count is used twice, to choose the plural form and to fill the message's format
    // argument.
    val added = runCatching { pro.templates.importFromOtherAccounts() }.getOrDefault(0)
    // A failed import counts as zero imported templates.
    main?.showToast(getPluralString(Res.plurals.pf1_set_tpl_imported, added, added))
}
