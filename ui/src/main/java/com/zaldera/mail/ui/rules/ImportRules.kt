/*
 * Runs the rule import and reports the outcome as a toast when a main state is given. The
 * importing flag is cleared on each exit, whether the import returns, throws or is cancelled.
 */
package com.zaldera.mail.ui.rules

import androidx.compose.runtime.MutableState

import com.zaldera.mail.core.rules.RuleService
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf4_import_no_profile
import com.zaldera.mail.ui.resources.pf4_import_none
import com.zaldera.mail.ui.resources.pf4_import_skipped
import com.zaldera.mail.ui.resources.pf4_imported
import com.zaldera.mail.ui.resources.pf4_imported_paused

import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString
import kotlin.coroutines.cancellation.CancellationException

suspend fun importRules(main: MainState?, svc: RuleService, importing: MutableState<Boolean>) {
    // Cancellation is passed on; any other failure thrown by the import is shown with its own
    // message.
    val r = try {
        svc.importThunderbird()
    } catch (e: CancellationException) {
        // Cleared before rethrowing so a cancelled import leaves no stale busy flag.
        importing.value = false
        throw e
    } catch (e: Exception) {
        importing.value = false
        main?.showToast(e.message ?: e.toString())
        return
    }
    importing.value = false
    val msg = when {
        // Null and zero-profile results share one message; after this branch r is smart-cast to
        // non-null.
        r == null || r.profiles == 0 -> getString(Res.string.pf4_import_no_profile)
        r.imported != 0 -> {
            // The count selects the plural form and also fills the format argument.
            val base = getPluralString(Res.plurals.pf4_imported, r.imported, r.imported)
            if (r.paused > 0) {
                "$base. ${getPluralString(Res.plurals.pf4_imported_paused, r.paused, r.paused)}"
            } else base
        }
        else -> {
            val none = getString(Res.string.pf4_import_none)
            // Profiles existed but nothing was imported; any skipped account names follow,
            // comma-separated.
            if (r.skippedAccounts.isEmpty()) none
            else "$none ${getString(Res.string.pf4_import_skipped, r.skippedAccounts.joinToString(", "))}"
        }
    }
    main?.showToast(msg)
}
