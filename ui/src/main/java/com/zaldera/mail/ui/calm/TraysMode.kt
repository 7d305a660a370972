package com.zaldera.mail.ui.calm

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.zaldera.mail.core.api.PileItem
import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.core.model.ConversationQuery
import com.zaldera.mail.core.model.MailboxSelector
import com.zaldera.mail.core.model.Tray
import com.zaldera.mail.designsystem.OneBMotion
import com.zaldera.mail.designsystem.OneBTheme
import com.zaldera.mail.ui.LocalServices
import com.zaldera.mail.ui.common.proAllowed
import com.zaldera.mail.ui.main.MainState
import com.zaldera.mail.ui.main.SpecialView
import kotlinx.coroutines.flow.MutableStateFlow

/** Stands in for a missing pile service, so pile lists always have a flow to collect. */
internal val NO_ITEMS = MutableStateFlow<List<PileItem>>(emptyList())

/** Trays are on: the Pro inbox exists, Trays is unlocked and the user has trays switched on. */
@Composable
fun traysMode(): Boolean {
    val services = LocalServices.current
    if (services.pro?.inbox == null) return false
    val settings = services.settings.values.collectAsState().value
    return proAllowed(ProFeature.TRAYS) && settings.inboxPro.trays
}

/** Trays are on and shown as folders in the favourites rather than as tabs. */
@Composable
fun traysAsFolders(): Boolean {
    // Read before the trays check, so the settings are collected on every composition.
    val asFolders = LocalServices.current.settings.values.collectAsState().value.inboxPro.traysAsFolders
    return traysMode() && asFolders
}

/** Unread conversations per tray of [inbox], counted through [query] with the tray set. */
@Composable
fun trayUnread(inbox: MailboxSelector, query: ConversationQuery): Map<Tray, Int> {
    val services = LocalServices.current
    // One count flow per tray, in entry order, so the composable calls stay the same each time.
    return Tray.entries.associateWith { t ->
        val flow = remember(inbox, query, t) {
            services.store.conversationCount(query.copy(mailbox = inbox, tray = t, unreadOnly = true))
        }
        flow.collectAsState(initial = 0).value ?: 0
    }
}

/**
 * The list slides in from the side of the newly chosen tray: from the right when moving to a
 * later tray, from the left when moving back. The first tray shown does not move.
 */
@Composable
fun Modifier.traySlide(tray: Tray?): Modifier {
    val motion = OneBTheme.motion
    val offset = remember { Animatable(0f) }
    val last = remember { arrayOf(tray) }
    LaunchedEffect(tray) {
        val from = last[0]
        last[0] = tray
        if (from == tray) return@LaunchedEffect
        val dir = if ((tray?.ordinal ?: -1) > (from?.ordinal ?: -1)) 1f else -1f
        offset.snapTo(dir)
        offset.animateTo(0f, tween(motion.normal, easing = OneBMotion.Decelerate))
    }
    return graphicsLayer {
        translationX = offset.value * 24.dp.toPx()
        alpha = 1f - kotlin.math.abs(offset.value) * 0.6f
    }
}

/** Opens the newsletters' subscriptions view. */
internal fun openSubscriptions(state: MainState) {
    state.openSpecial(SpecialView.SUBSCRIPTIONS)
}
