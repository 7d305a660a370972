/*
 * Opens a fixed website address through the system browse action.
 */
package com.zaldera.mail.ui.main

import com.zaldera.mail.ui.reader.SystemActions

private suspend fun openWebsite() {
    SystemActions.browse("https://www.vendor.example")
}
