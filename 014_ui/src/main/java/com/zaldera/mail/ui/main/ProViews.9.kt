package com.zaldera.mail.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zaldera.mail.core.api.ProServices
import com.zaldera.mail.core.api.ScheduleNotice
import com.zaldera.mail.designsystem.OneBMessageBarButton
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.pf1_late_edit
import com.zaldera.mail.ui.resources.pf1_send_now
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

// Action buttons shown inside the message bar of a scheduled send notice.
@Composable
private fun RowScope.ScheduleNoticeActions(
    scope: CoroutineScope,
    pro: ProServices,
    notice: ScheduleNotice,
    state: MainState,
) {
    // Each tap launches its own coroutine in the caller's scope, so the call can outlive
    // recomposition but is cancelled along with that scope.
    OneBMessageBarButton(
        stringResource(Res.string.pf1_send_now),
        { scope.launch { pro.sendScheduledNow(notice) } },
    )
    // Unlike send now, late edit also receives the screen state.
    OneBMessageBarButton(
        stringResource(Res.string.pf1_late_edit),
        { scope.launch { pro.lateEdit(notice, state) } },
    )
}
