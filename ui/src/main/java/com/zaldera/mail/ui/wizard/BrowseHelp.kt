package com.zaldera.mail.ui.wizard

import com.zaldera.mail.ui.reader.SystemActions

/** Открывает справочный URL в браузере через SystemActions. */
suspend fun browseHelp(help: String) = SystemActions.browse(help)
