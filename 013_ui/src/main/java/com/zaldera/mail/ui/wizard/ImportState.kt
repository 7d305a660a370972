package com.zaldera.mail.ui.wizard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState

import com.zaldera.mail.ui.LocalServices

import java.util.concurrent.CancellationException

/**
 * Whether Outlook is detected. False when there's no `outlookImporter`, nothing is detected,
 * or detection fails.
 */
@Composable
fun rememberOutlookAvailable(): Boolean {
    val services = LocalServices.current
    // Starts false and reruns detection whenever services changes, so the UI never waits on
    // detection.
    val present by produceState(false, services) {
        value = try {
            services.outlookImporter?.detect()?.any ?: false
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
    }
    return present
}
