/*
 * Opens a fixed website through the system browse action.
 */
package com.zaldera.mail.ui.settings

import com.zaldera.mail.ui.reader.SystemActions

suspend fun openWebsiteFromAbout() {
    SystemActions.browse("https://vendor-site.example")
}
