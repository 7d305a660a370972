/*
 * Saves the screener setup choices and then closes the dialog. It activates the service with the
 * two flags and then writes the enabled flag, decision time, merged let-in domains, reminder
 * interval and target in one settings update. onDismiss runs only after both steps return, so an
 * exception from either step leaves the dialog open.
 */
package com.zaldera.mail.ui.calm

import androidx.compose.runtime.MutableState
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.api.ScreenedOutTarget
import com.zaldera.mail.core.api.ScreenerSeed
import com.zaldera.mail.core.api.ScreenerService

private class ScreenerSetupSave(svc: ScreenerService, services: MailServices, onDismiss: () -> Unit, writtenState: MutableState<Boolean>, recentState: MutableState<Boolean>, domainState: MutableState<Boolean>, seedState: MutableState<ScreenerSeed?>, remindOnState: MutableState<Boolean>, remindState: MutableState<String>, targetState: MutableState<ScreenedOutTarget>) {
    val svc = svc
    val services = services
    val onDismiss = onDismiss
    val writtenState = writtenState
    val recentState = recentState
    val domainState = domainState
    val seedState = seedState
    val remindOnState = remindOnState
    val remindState = remindState
    val targetState = targetState
    suspend operator fun invoke() {
        svc.activate(writtenState.value, recentState.value)
        // Seed domains are added only when domainState is set, and a null seed adds none.
        val domains = if (domainState.value) {
            seedState.value?.domains ?: emptyList()
        } else { emptyList() }
        // distinct() keeps the existing let-in domains first and drops seed duplicates, so [a, b]
        // plus [b, c] gives [a, b, c]. The reminder interval becomes null when remindOnState is
        // off.
        services.settings.update { s ->
            s.copy(inboxPro = s.inboxPro.copy(screenerEnabled = true, screenerDecidedAt = services.clock.millis(),  letInDomains = (s.inboxPro.letInDomains + domains).distinct(),  screenerRemindEveryDays = if (remindOnState.value) remindState.value else null,  screenerScreenedOutTarget = targetState.value))
    }
    onDismiss()
}
}
