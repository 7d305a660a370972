/*
 * Turns an account bundle into export-file bytes through ExportFile.write, passing the optional
 * password along.
 */
package com.zaldera.mail.ui.settings

import com.zaldera.mail.core.accounts.transfer.AccountBundle
import com.zaldera.mail.core.accounts.transfer.ExportFile

internal fun exportBytes(b: AccountBundle, pass: CharArray?): ByteArray = ExportFile.write(b, pass)
