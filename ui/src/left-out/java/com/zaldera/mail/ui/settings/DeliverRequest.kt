package com.zaldera.mail.ui.settings

import com.zaldera.mail.core.accounts.transfer.AccountBundle
import com.zaldera.mail.core.accounts.transfer.TransferServer

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableDeferred

/** Serve one phone request: publish it as the pending [SendToPhoneState.decision], await the
 * user's answer, then bundle the chosen accounts. */
private suspend fun SendToPhoneState.deliverRequest(
    req: TransferServer.PhoneRequest,
    deviceName: Ref.ObjectRef<String?>,
): AccountBundle? {
    // Blank device names show as "?"; the ref lets the caller still read the name afterwards.
    deviceName.element = req.device.ifBlank { "?" }
    // The deferred is published before the phase changes, so the Connected screen already has
    // something to answer.
    val d = CompletableDeferred<Boolean>().also { decision = it }
    phase = SendToPhoneState.Phase.Connected(deviceName.element!!, req.code)
    val ok = d.await()
    // Cleared after answering, so no pending decision stays visible.
    decision = null
    if (!ok) return null
    val sel = chosen()
    phase = SendToPhoneState.Phase.Sending(deviceName.element!!, sel.size)
    return bundle(sel)
}
