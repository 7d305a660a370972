/*
 * Runs the transfer server and handles each phone request through deliverRequest.
 */
package com.zaldera.mail.ui.settings

import com.zaldera.mail.core.accounts.transfer.TransferServer

import kotlin.jvm.internal.Ref

/**
 * The shared Ref keeps the latest request's device name for code holding the same Ref.
 */
private suspend fun SendToPhoneState.serveDelivery(srv: TransferServer, deviceName: Ref.ObjectRef<String?>) =
    srv.serve { req -> deliverRequest(req, deviceName) }
