/*
 * Looks up the localized copied text and hands it to the main state as a toast.
 */
package com.zaldera.mail.ui.settings

import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf1_set_tpl_copied
import org.jetbrains.compose.resources.getString

/** "Copied" toast for a template. */
internal suspend fun showTemplateCopiedToast(main: MainState?) {
    // A null main skips the string lookup as well.
    main?.showToast(getString(Res.string.pf1_set_tpl_copied))
}
