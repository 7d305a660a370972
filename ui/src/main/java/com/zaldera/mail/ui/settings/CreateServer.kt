/*
 * Builds a transfer server from a name, the selected-account count and the addresses.
 */
package com.zaldera.mail.ui.settings

import com.zaldera.mail.core.accounts.transfer.TransferServer

private fun SendToPhoneState.createServer(name: String, addrs: List<String>): TransferServer =
    TransferServer(name, selected.size, addrs)
